/*
 * Configures and drives a settings screen whose host is a GenPreferenceFragment in fragment mode,
 * or a ConfigActivity, SubCfgActivity or SecondPreferenceActivity; each host helper checks these
 * types in turn. Construction can load the preference resource for a numeric type and tune the
 * loaded preferences. A click becomes an intent, first by key, then by the type its key maps to,
 * and is started from the host's context. pendingLaunch is set by the intent builders and consumed
 * by applyLaunchFlag, which marks the host as launching. titleNeeded is set by the builders and
 * consumed when a click passes the preference title on.
 */
package com.baidu.input.pref;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.CellManActivity;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.GenPreferenceFragment;
import com.baidu.padinput.MyCiActivity;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SoftKeyboardGuiderActivity;
import com.baidu.padinput.SpEditActivity;
import com.baidu.padinput.SubCfgActivity;
import com.baidu.padinput.ThemeActivity;
import com.baidu.padinput.UserExperienceActivity;

public final class PrefManager {
	/**
	 * Either a GenPreferenceFragment or one of the three activity types; any other object makes
	 * getContext return null, so the helpers do nothing.
	 */
	private Object host;
	/**
	 * Chooses which resource is loaded and how configurePrefs tunes it; uses the same numbering
	 * that keyToType and resIdToType return.
	 */
	private byte prefType;
	private boolean useFragment;

	/**
	 * Set by the intent builders when the started screen should get the clicked preference's
	 * title; cleared by handlePreferenceClick or reset by the next build.
	 */
	private boolean titleNeeded;
	/**
	 * True between building an intent and applyLaunchFlag, which copies it to the host's launch
	 * field and clears it.
	 */
	private boolean pendingLaunch;
	/**
	 * When true, non-fragment intents from buildKeyIntent carry a "menulogo" extra.
	 */
	private boolean menuLogo;

	/**
	 * Created only in fragment mode for type 0; otherwise null, and getAccountText, clickAccount
	 * and the fragment branch of refreshAccount then do nothing.
	 */
	private AccountPref accountPref;

	/**
	 * When setup is true the resource is loaded and configured before accountPref is created. The
	 * account preference takes its context from getContext, so in fragment mode that is the
	 * fragment's activity.
	 */
	public PrefManager(Object h, byte type, boolean f, boolean setup) {
		host = h;
		prefType = type;
		useFragment = f;

		if (setup) {
			setupPrefs();
		}
		if (useFragment && prefType == 0) {
			Context con = getContext();
			accountPref = new AccountPref(con);
		}
	}

	// -1: not found
	private final int typeToResId(byte type) {
		// Type 8 never has a resource, and type 10 has one only in fragment mode, so both yield -1
		// otherwise; addPrefResource skips negative ids.
		int res = -1;
		switch (type) {
		case 0:
			res = 2130968602;
			break;
		case 1:
			res = 2130968596;
			break;
		case 2:
			res = 2130968604;
			break;
		case 3:
			res = 2130968598;
			break;
		case 4:
			res = 2130968599;
			break;
		case 5:
			res = 2130968597;
			break;
		case 6:
			res = 2130968603;
			break;
		case 7:
			res = 2130968594;
			break;
		case 9:
			res = 2130968600;
			break;
		// Outside fragment mode type 10 loads nothing here; buildTypeIntent shows it as a dialog
		// or a SubCfgActivity screen instead.
		case 10:
			if (useFragment) {
			res = 2130968595;
			}
			break;
		case 11:
			res = 2130968601;
			break;
		case 12:
			res = 2131099649;
			break;
		case 13:
			res = 2131099650;
			break;
		case 14:
			res = 2131099651;
			break;
		case 15:
			res = 2131099652;
			break;
		case 16:
			res = 2131099653;
			break;
		case 17:
			res = 2131099654;
			break;
		case 18:
			res = 2131099655;
			break;
		default:
			break;
		}

		return res;
	}

	/**
	 * Returns the fragment's activity in fragment mode, the host itself when it is one of the
	 * three activities, else null; every caller checks for null.
	 */
	private final Context getContext() {
		Context con = null;
		if (useFragment && host instanceof GenPreferenceFragment) {
			GenPreferenceFragment gpf = (GenPreferenceFragment) host;
			con = gpf.getActivity();
		} else if (host instanceof ConfigActivity) {
			con = (ConfigActivity) host;
		} else if (host instanceof SubCfgActivity) {
			con = (SubCfgActivity) host;
		} else if (host instanceof SecondPreferenceActivity) {
			con = (SecondPreferenceActivity) host;
		}
		return con;
	}

	/**
	 * A null host or a negative id is ignored; the resource's preferences are added to the host's
	 * existing hierarchy.
	 */
	private final void addPrefResource(int res) {
		if (host != null && res >= 0) {
			if (useFragment && host instanceof GenPreferenceFragment) {
				((GenPreferenceFragment) host).addPreferencesFromResource(res);
			} else if (host instanceof ConfigActivity) {
				((ConfigActivity) host).addPreferencesFromResource(res);
			} else if (host instanceof SubCfgActivity) {
				((SubCfgActivity) host).addPreferencesFromResource(res);
			} else if (host instanceof SecondPreferenceActivity) {
				((SecondPreferenceActivity) host).addPreferencesFromResource(res);
			}
		}
	}

	/**
	 * A null key, an unknown key or an unsupported host gives null, so every caller checks the
	 * result before casting or using it.
	 */
	private final Preference findPref(String key) {
		Preference pref = null;
		if (key != null) {
			if (useFragment && host instanceof GenPreferenceFragment) {
				pref = ((GenPreferenceFragment) host).findPreference(key);
			} else if (host instanceof ConfigActivity) {
				pref = ((ConfigActivity) host).findPreference(key);
			} else if (host instanceof SubCfgActivity) {
				pref = ((SubCfgActivity) host).findPreference(key);
			} else if (host instanceof SecondPreferenceActivity) {
				pref = ((SecondPreferenceActivity) host).findPreference(key);
			}
		}

		return pref;
	}

	/**
	 * Tries a key-specific intent first, then the type the key maps to. Marks the configuration
	 * dirty on every call, even when the key is null or nothing starts.
	 */
	public void handlePreferenceClick(PreferenceScreen ps, Preference preference) {
		String key = preference.getKey();
		if (key != null) {
			Intent intent = buildKeyIntent(key);
			// Runs even when the key intent is null: keys such as HELP leave pendingLaunch set, so
			// the host is marked as launching although nothing is started here for them.
			applyLaunchFlag();
			if (intent == null) {
				// Unknown keys map to -1, for which buildTypeIntent returns null.
				byte type = keyToType(key);
				intent = buildTypeIntent(type);
				applyLaunchFlag();
			}
			if (intent != null) {
				// Example: outside fragment mode, clicking "general_setting" gets no key intent,
				// maps to type 1, and builds a SubCfgActivity intent with settype 1 plus the
				// preference title as "title".
				if (titleNeeded) {
					// Assumes the title is a String; another CharSequence type makes this cast
					// throw.
					String title = (String) preference.getTitle();
					if (title != null)
						intent.putExtra("title", title);
					titleNeeded = false;
				}
				Context con = getContext();
				if (con != null) {
					con.startActivity(intent);
				}
			}
		}
		AppState.configDirty=true;
	}

	/**
	 * Starts the screen for a type directly, without a title extra; pendingLaunch is cleared first
	 * so only this build can mark the host.
	 */
	public void launchType(byte type) {
		pendingLaunch = false;
		Intent intent = buildTypeIntent(type);
		if (intent != null) {
			Context con = getContext();
			if (con != null) {
				applyLaunchFlag();
				con.startActivity(intent);
			}
		}
	}

	/**
	 * Maps a top-level key to the type used by buildTypeIntent and typeToResId; null or unknown
	 * keys give -1. These numbers must stay equal to the settype values configurePrefs and
	 * buildKeyIntent attach to the same keys, for example CIKULIST is 15 in all three.
	 */
	private final byte keyToType(String preKey) {
		int type = -1;
		if (preKey != null) {
			if (preKey.equals("general_setting")) {
				type = 1;
			} else if (preKey.equals("virtual")) {
				type = 2;
			} else if (preKey.equals("hard_keyboard")) {
				type = 3;
			} else if (preKey.equals("handwriting")) {
				type = 4;
			} else if (preKey.equals("ciku")) {
				type = 5;
			} else if (preKey.equals("update")) {
				type = 6;
			}  else if (preKey.equals("help")) {
				type = 9;
			}else if (preKey.equals("advanced_setting")) {
				type = 7;
			} else if (preKey.equals("COMMD")) {
				type = 8;
			} else if (preKey.equals("about")) {
				type = 10;
			} else if (preKey.equals("GENERALMOHUYIN")) {
				type = 12;
			} else if (preKey.equals("CIKULIST")) {
				type = 15;
			} else if (preKey.equals("CIKUHUIFU")) {
				type = 14;
			} else if (preKey.equals("CIKUBEIFEN")) {
				type = 13;
			}else if (preKey.equals("shuangpinmanage")) {
				type = 17;
			}else if (preKey.equals("fuhaomanage")) {
				type = 16;
			}else if (preKey.equals("zidingyi")) {
				type = 18;
			}
		}
		return (byte) type;
	}

	/**
	 * Maps one of ten fixed ids to a type and gives 0 for any other id; this is the only mapping
	 * that yields 19, which buildTypeIntent accepts.
	 */
	public final byte resIdToType(long id) {
		int type = 0;
		if (2131361922L == id)
			type = 1;
		else if (2131361923L == id)
			type = 2;
		else if (2131361924L == id)
			type = 3;
		else if (2131361925L == id)
			type = 4;
		else if (2131361926L == id)
			type = 5;
		else if (2131361927L == id)
			type = 6;
		else if (2131361928L == id)
			type = 7;
		else if (2131361931L == id)
			type = 9;
		else if (2131361929L == id)
			type = 19;
		else if (2131361930L == id)
			type = 8;
		return (byte) type;
	}

	/**
	 * Order matters: configurePrefs looks preferences up in the host, so the resource must be
	 * loaded first.
	 */
	private void setupPrefs() {
		int res = typeToResId(prefType);
		addPrefResource(res);
		configurePrefs();
	}

	/**
	 * Hashes the device id written twice plus a fixed suffix, then keeps the first 12 hex
	 * characters with letters turned into digits: a–f drop by 47 and A–F by 15, so a or A becomes
	 * '2' and f or F becomes '7'. Returns null without a context or hash result.
	 */
	private final String buildIdSummary() {
		String s = null;
		Context con = getContext();
		if (con != null) {
			String deviceId = DeviceInfo.getDeviceId(con);
			String mac = deviceId + deviceId;
			mac += "_baiduinput2010";
			char[] cs = DeviceInfo.md5Hex(mac);
			if (cs != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 12; i++) {
					if (cs[i] >= 'a' && cs[i] <= 'f')
						sb.append((char) (cs[i] - 47));
					else if (cs[i] >= 'A' && cs[i] <= 'F')
						sb.append((char) (cs[i] - 15));
					else
						sb.append(cs[i]);
				}
				s = sb.toString();
			}
		}

		return s;
	}

	/**
	 * Tunes the preferences just loaded for prefType; types 0, 6 and 8 need nothing. In fragment
	 * mode, nested screens get a "settype" extra and GenPreferenceFragment as their fragment.
	 * These match the intents that buildKeyIntent builds for the same keys outside fragment mode.
	 */
	private final void configurePrefs() {
		byte type = prefType;
		Context con = getContext();
		String[] labels = null;
		SeekBarPref sbp = null;
		if (con != null) {
			Resources res = con.getResources();
			// Entries 2 to 9 of this array are used below in pairs passed to SeekBarPref.setLabel.
			labels = res.getStringArray(2131230755);
		}

		if (0 == type) {
		} else if (1 == type) {
			if (useFragment) {
				PreferenceScreen ps = (PreferenceScreen) findPref("GENERALMOHUYIN");
				if (ps != null) {
				ps.getExtras().putByte("settype",(byte) 12 );
				ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
			}
			}
		} else if (2 == type) {
			sbp = (SeekBarPref) findPref("KEYWAV");
			if (labels != null && sbp != null) {
				sbp.setParam(0, 1, 6);
				sbp.setLabel(labels[6], labels[7]);
			}
			sbp = (SeekBarPref) findPref("VIBRATE");
			if (labels != null && sbp != null) {
				sbp.setParam(0, 1, 6);
				sbp.setLabel(labels[6], labels[7]);
			}
			CandWordSizePref cwsizep = (CandWordSizePref)findPref("CANDWORDSIZE");
			if (cwsizep!=null) {
				// The candidate word size preference is enabled only while usage byte 28 is
				// non-zero.
				if(AppState.usageStore.getByte(28)==0){
				cwsizep.setEnabled(false);
				}else{
					cwsizep.setEnabled(true);
				}
			}
			
			// The theme screen is disabled whenever no SD card is mounted.
			if(!AppState.isSdCardMounted){
				PreferenceScreen ps = (PreferenceScreen) findPref("SKTHEME");
				if (ps != null) {
					ps.setEnabled(false);
				}
			}
			
			
		} else if (3 == type) {
			sbp = (SeekBarPref) findPref("CANDSIZE");
			if (labels != null && sbp != null) {
				sbp.setParam(20, 2, 4);
				sbp.setLabel(labels[8], labels[9]);
			}
		} else if (4 == type) {
			sbp = (SeekBarPref) findPref("HWspeed");
			if (labels != null && sbp != null) {
				sbp.setParam(1, 1, 4);
				sbp.setLabel(labels[4], labels[5]);
			}
			sbp = (SeekBarPref) findPref("HWbrush");
			if (sbp != null) {
				sbp.setParam(1, 1, 4);
				sbp.setLabel(labels[2], labels[3]);
			}
		} else if (5 == type) {
			if (useFragment) {
				PreferenceScreen ps = (PreferenceScreen) findPref("CIKULIST");
				if (ps != null) {
					ps.getExtras().putByte("settype",(byte) 15 );
					ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
				ps = (PreferenceScreen) findPref("CIKUHUIFU");
				if (ps != null) {
					ps.getExtras().putByte("settype",(byte) 14 );
					ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
				ps = (PreferenceScreen) findPref("CIKUBEIFEN");
				if (ps != null) {
					ps.getExtras().putByte("settype",(byte) 13 );
					ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
			}
		} else if (6 == type) {
		} else if (7 == type) {
			if (useFragment) {
				Preference p = findPref("phrase");
				if (p != null) {
					p.getExtras().putByte("settype",(byte) 11 );
					p.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
				PreferenceScreen ps = (PreferenceScreen) findPref("shuangpinmanage");
				if (ps != null) {
					ps.getExtras().putByte("settype",(byte) 17 );
					ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
				ps = (PreferenceScreen) findPref("fuhaomanage");
				if (ps != null) {
					ps.getExtras().putByte("settype",(byte) 16 );
					ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
				ps = (PreferenceScreen) findPref("zidingyi");
				if (ps != null) {
					ps.getExtras().putByte("settype",(byte) 18 );
					ps.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
			}
		} else if (8 == type) {
		} else if (9 == type) {
			if (useFragment) {
				Preference fp = (Preference) findPref("about");
				if (fp != null) {
					fp.getExtras().putByte("settype",(byte) 10 );
					fp.setFragment("com.baidu.padinput.GenPreferenceFragment");
				}
			}

		} else if (10 == type) {
			if (useFragment) {
				String id = null;
				Preference p = (Preference) findPref("ID");
				// The P labels only scope each block; nothing breaks out of them.
				P : {
					if (p != null) {
						id = buildIdSummary();
						if (id != null)
							p.setSummary(id);
					}
				}
				P : {
					p = (Preference) findPref("IC");
					if (p != null) {
						// Shown as "first-second": core info {5, 2} gives "5-2", so the array
						// needs at least two entries.
						int[] ver = AppState.engine.PlGetCoreInfo();
						p.setSummary(String.valueOf(ver[0]) + "-"
								+ String.valueOf(ver[1]));
					}
				}

				P : {
					p = (Preference) findPref("VERSION");
					if (p != null)
						p.setSummary("v" + AppState.versionName);
				}

			}
		}

	}

	/**
	 * Only acts for a ConfigActivity host. Outside fragment mode it refreshes the host's "login"
	 * preference; in fragment mode it refreshes the AccountPref this manager created.
	 */
	public void refreshAccount() {
		if (host != null && host instanceof ConfigActivity) {
			if (!useFragment) {
				AccountPref ap = (AccountPref) findPref("login");
				if (ap != null) {
					ap.updatePreferenceAccount();
				}
			} else {
				if (accountPref != null) {
					accountPref.updatePreferenceAccount();
				}
			}
		}
	}

	/**
	 * Sets pendingLaunch when an intent results; titleNeeded starts true only outside fragment
	 * mode. Types 1–7, 9 and 19 carry a settype extra and, outside fragment mode, open
	 * SubCfgActivity. Type 8 is a plain-text share, and other unlisted types give null.
	 */
	public final Intent buildTypeIntent(byte type) {
		Intent intent = new Intent();
		boolean fromKey = false;
		if (!useFragment) {
			titleNeeded = true;
		} else {
			titleNeeded = false;
		}
		if (1 == type) {
			intent.putExtra("settype", (byte) 1);
			fromKey = true;
		} else if (2 == type) {
			intent.putExtra("settype", (byte) 2);
			fromKey = true;
		} else if (3 == type) {
			intent.putExtra("settype", (byte) 3);
			fromKey = true;
		} else if (4 == type) {
			intent.putExtra("settype", (byte) 4);
			fromKey = true;
		} else if (5 == type) {
			intent.putExtra("settype", (byte) 5);
			fromKey = true;
		} else if (6 == type) {
			intent.putExtra("settype", (byte) 6);
			fromKey = true;
		} else if (9 == type) {
			intent.putExtra("settype", (byte) 9);
			fromKey = true;
		} else if (7 == type) {
			intent.putExtra("settype", (byte) 7);
			fromKey = true;
		} else if (19 == type) {
			intent.putExtra("settype", (byte) 19);
			fromKey = true;
		} else if (8 == type) {
			// Shares fixed text, so no title is added.
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, ResourceStrings.infoTexts[25]);
			titleNeeded = false;
		} else if (10 == type) {
			if (useFragment) {
				intent = null;
			} else if (host instanceof SubCfgActivity) {
				intent = null;
				fromKey = true;
				SubCfgActivity sca = (SubCfgActivity) host;
				sca.showAboutDialog();
			} else {
				fromKey = true;
			}
		} else {
			intent = null;
			fromKey = false;
		}

		if (intent != null) {
			pendingLaunch = true;
			// Only non-fragment type screens get a class here; without a context the intent is
			// dropped.
			if (fromKey && !useFragment) {
				Context con = getContext();
				if (con != null) {
					intent.setClass(con, SubCfgActivity.class);
				} else {
					intent = null;
				}
			}
		} else {
			pendingLaunch = false;
		}

		return intent;
	}

	/**
	 * Builds intents for preferences that open a specific activity, view a URL or, outside
	 * fragment mode, a nested settings screen. HELP, FEEDBACK, WEBSITE and CI0–CI8 return null but
	 * leave pendingLaunch set. Any other unmatched key returns null with pendingLaunch cleared.
	 */
	public final Intent buildKeyIntent(String preKey) {
		Intent intent = null;
		pendingLaunch = false;
		Context con = getContext();
		if (con != null && preKey != null) {
			if (preKey.equals("HELP") || preKey.equals("FEEDBACK")
					|| preKey.equals("WEBSITE") || preKey.equals("CI2")
					|| preKey.equals("CI3") || preKey.equals("CI4")
					|| preKey.equals("CI6") || preKey.equals("CI7")
					|| preKey.equals("CI8") || preKey.equals("CI0") || preKey.equals("CI1")
					|| preKey.equals("CI5")) {

				pendingLaunch = true;
			} else {
				intent = new Intent();
			}
			if (intent != null) {
				pendingLaunch = true;
				if (preKey.equals("USEREXP")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.setClass(con, UserExperienceActivity.class);
					intent.putExtra("key", (byte) 1);
				} else if (preKey.equals("ci_edit")) {
					intent.setClass(con, MyCiActivity.class);
					intent.putExtra("key", 48424);
				} else if (preKey.equals("SKTHEME")) {
					intent.setClass(con, ThemeActivity.class);
					intent.putExtra("key", 48424);
				} else if (preKey.equals("sksite")) {
					String url=ResourceStrings.tabLabels[12];
					// The device id is appended after an '&' to the URL string taken from the
					// resource table.
					url+="&"+AppState.deviceId;
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
				}  else if (preKey.equals("spedit6")) {
					intent.setClass(con, SpEditActivity.class);
					intent.putExtra("key", (byte) 6);
				} else if (preKey.equals("spedit2")) {
					intent.setClass(con, SpEditActivity.class);
					intent.putExtra("key", (byte) 2);
				} else if (preKey.equals("CELLMAN")) {
					intent.setClass(con, CellManActivity.class);
					intent.putExtra("key", 48424);
				} else if (!useFragment && preKey.equals("phrase")) {
					intent.setClass(con, SubCfgActivity.class);
					intent.putExtra("settype", (byte) 11);
				} else if (!useFragment && preKey.equals("GENERALMOHUYIN")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 12);
				} else if (!useFragment && preKey.equals("CIKULIST")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 15);
				} else if (!useFragment && preKey.equals("CIKUHUIFU")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 14);
				} else if (!useFragment && preKey.equals("CIKUBEIFEN")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 13);
				} else if (!useFragment && preKey.equals("shuangpinmanage")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 17);
				} else if (!useFragment && preKey.equals("fuhaomanage")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 16);
				} else if (!useFragment && preKey.equals("zidingyi")) {
					intent.setClass(con, SecondPreferenceActivity.class);
					intent.putExtra("settype", (byte) 18);
				} else if (preKey.equals("SOFTGUIDE")) {
					intent.setClass(con, SoftKeyboardGuiderActivity.class);
				} else {
					intent = null;
					pendingLaunch = false;
				}
				// Outside fragment mode every key intent asks for the title and may carry the menu
				// logo flag.
				if (intent != null && !useFragment) {
					if (menuLogo)
						intent.putExtra("menulogo", menuLogo);
					titleNeeded = true;
				}
			}
		}

		return intent;
	}

	public void setMenuLogo(boolean logo) {
		menuLogo = logo;
	}

	/**
	 * Returns the summary or title of the account preference, or null when this manager has none;
	 * the value must be a String or the cast fails.
	 */
	public final CharSequence getAccountText(boolean summary) {
		CharSequence text = null;
		if (accountPref != null) {
			if (summary)
				text = (String) accountPref.getSummary();
			else
				text = (String) accountPref.getTitle();
		}
		return text;
	}

	/**
	 * Copies pendingLaunch into the host's launch field and clears it; in fragment mode only a
	 * ConfigActivity parent is marked. It must run after an intent builder, since the builders
	 * decide whether the flag is pending.
	 */
	void applyLaunchFlag() {
		if (host != null && pendingLaunch) {
			if (host instanceof ConfigActivity) {
				ConfigActivity ca = (ConfigActivity) host;
				ca.mLaunchActivity = true;
			} else if (host instanceof SubCfgActivity) {
				SubCfgActivity sca = (SubCfgActivity) host;
				sca.launchActivity = true;
			} else if (host instanceof SecondPreferenceActivity) {
				SecondPreferenceActivity spa = (SecondPreferenceActivity) host;
				spa.mLaunchActivity = true;
			} else if (useFragment && host instanceof GenPreferenceFragment) {
				GenPreferenceFragment gpf = (GenPreferenceFragment) host;
				Activity act = gpf.getActivity();
				if (act instanceof ConfigActivity) {
					ConfigActivity ca = (ConfigActivity) act;
					ca.mLaunchActivity = true;
				}
			}
			pendingLaunch = false;
		}
	}

	/**
	 * Forwards the click to the account preference created in fragment mode for type 0; otherwise
	 * does nothing.
	 */
	public final void clickAccount() {
		if (accountPref != null) {
			accountPref.handleClick();
		}
	}

}
