/*
 * Reads contact records from a content provider into sets of strings grouped by person id.
 * Subclasses supply the URIs, the column names and the email and company queries. loadPeople
 * builds a map from each person id to a holder, then fills the holder's six slots from the phone,
 * email and subclass queries, in that order. collectData does the same for one person into a fresh
 * array, and findIdByName turns a display name into the id that the per-person methods take. Each
 * query closes its cursor in a finally block, and a null cursor leaves results empty.
 */
package com.baidu.input.pub;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;

public abstract class ContactReader {
    /**
     * Taken from the context once in the constructor and shared by every query below.
     */
    protected ContentResolver contentResolver;

    /**
     * Left null here; a subclass constructor must set each URI and column name used below before
     * any query runs, since selections are built by string concatenation and a null name would
     * become the text "null".
     */
    protected Uri peopleUri;
    protected Uri phonesUri;
    protected Uri emailUri;
    protected Uri contactMethodsUri;
    protected Uri organizationsUri;

    protected String idColumn = "_id";
    protected String nameColumn;
    protected String numberColumn;
    protected String typeColumn;
    protected String personColumn;
    protected String dataColumn;

    public ContactReader(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * Returns the id of the first row whose name equals sName exactly, in the provider's default
     * order since no sort is given. Returns null when no row matches or the query yields no
     * cursor. The name is a bound argument, so quotes in it need no escaping.
     */
    public final String findIdByName(String sName) {
        Cursor peopleCursor = null;
        String sPersonId = null;

        try {
            String[] projection = {idColumn};
            String selection = nameColumn + " = ?";
            String[] selectionArgs = {sName};
            String sortOrder = null;

            peopleCursor = contentResolver.query(peopleUri, projection,
                    selection, selectionArgs, sortOrder);

            if (peopleCursor != null) {
                if (peopleCursor.moveToFirst()) {
                    sPersonId = peopleCursor.getString(peopleCursor
                            .getColumnIndex(idColumn));
                }
            }
        } finally {
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }
        return sPersonId;
    }

    /**
     * Called near the end of loadPeople with the map it built, keyed by person id string;
     * implementations add to the holders already present.
     */
    public abstract void loadEmails(HashMap stringSetHolderMap);

    public abstract void loadEmailsFor(HashSet[] hashSetArray,
            String sPersonId);

    /**
     * Also called by loadPeople, after loadEmails, with the same holder map.
     */
    public abstract void loadCompanies(HashMap companiesMap);

    public abstract void loadCompaniesFor(HashSet hashSetArray[],
            String sPersonId);

    // Slots: 0 type-2 phones, 1 other phones, 2 type-1 contact methods,
    // 3 email addresses, 4 company, 5 other contact methods
    public final HashSet[] collectData(String sPersonId) {
        // Unlike loadPeople, which leaves slots null until needed, this creates every slot up
        // front. The load*For methods can then add without null checks, and callers get empty sets
        // rather than null.
        HashSet[] hashSetArray = new HashSet[6];

        for (int i = 0; i < 6; i++) {
            hashSetArray[i] = new HashSet<String>();
        }

        // Phones go to slots 0 and 1 and emailUri addresses to slot 3, then the subclass fills 2,
        // 5 and 4. All slots are sets, so a value returned twice appears once.
        loadPhonesFor(hashSetArray, sPersonId);
        loadEmailAddressesFor(hashSetArray, sPersonId);
        loadEmailsFor(hashSetArray, sPersonId);
        loadCompaniesFor(hashSetArray, sPersonId);

        return hashSetArray;
    }

    /**
     * Fills stringSetHolderMap with one holder per person id, then hands out phones, emails and
     * subclass data to those holders. The people pass must finish first, because later passes look
     * up holders by the person column and drop rows whose id has no holder.
     */
    public void loadPeople(HashMap stringSetHolderMap) {
        Cursor peopleCursor = null;
        Cursor phoneCursor = null;
        Cursor emailCursor = null;

        try {
            peopleCursor = contentResolver.query(peopleUri, new String[] {
                    idColumn, nameColumn
            }, null, null, null);

            if (peopleCursor != null) {
                if (peopleCursor.moveToFirst()) {
                    do {
                        StringSetHolder holder = new StringSetHolder();

                        // Slots start null and are created only when a value arrives, so consumers
                        // must treat a null slot as empty.
                        holder.sets = new HashSet[6];
                        holder.name = peopleCursor.getString(peopleCursor
                                .getColumnIndex(nameColumn));

                        String sPersonId = peopleCursor
                                .getString(peopleCursor
                                        .getColumnIndex(idColumn));

                        // Keys are the id as a string, matching how the phone and email passes
                        // read the person column.
                        stringSetHolderMap.put(sPersonId, holder);
                    } while (peopleCursor.moveToNext());
                }
            }
        } finally {
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }

        try {
            phoneCursor = contentResolver.query(phonesUri, new String[] {
                    personColumn, numberColumn, typeColumn
            }, null, null, null);

            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    do {
                        String sPersonId = phoneCursor
                                .getString(phoneCursor
                                        .getColumnIndex(personColumn));
                        String sPhone = phoneCursor
                                .getString(phoneCursor
                                        .getColumnIndex(numberColumn));
                        int phoneType = phoneCursor
                                .getInt(phoneCursor
                                        .getColumnIndex(typeColumn));

                        // E.g. a phone row with person "7" and type 2 lands in sets[0] of the
                        // holder stored under "7"; a row for an id the people pass never saw is
                        // skipped.
                        StringSetHolder holder = (StringSetHolder) stringSetHolderMap
                                .get(sPersonId);

                        if (holder != null) {
                            if (phoneType == 2) {
                                if (holder.sets[0] == null) {
                                    holder.sets[0] = new HashSet<String>();
                                }
                                holder.sets[0].add(sPhone);
                            } else {
                                if (holder.sets[1] == null) {
                                    holder.sets[1] = new HashSet<String>();
                                }
                                holder.sets[1].add(sPhone);
                            }
                        }
                    } while (phoneCursor.moveToNext());
                }
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        try {
            emailCursor = contentResolver.query(emailUri, new String[] {
                    personColumn, dataColumn
            }, null, null, null);

            if (emailCursor != null) {
                if (emailCursor.moveToFirst()) {
                    do {
                        String sPersonId = emailCursor
                                .getString(emailCursor
                                        .getColumnIndex(personColumn));
                        String sEmail = emailCursor
                                .getString(
                                        emailCursor.getColumnIndex(dataColumn));
                        StringSetHolder holder = (StringSetHolder) stringSetHolderMap
                                .get(sPersonId);

                        // Null addresses are skipped; a person with no addresses keeps a null slot
                        // 3.
                        if (holder != null && sEmail != null) {
                            if (holder.sets[3] == null) {
                                holder.sets[3] = new HashSet<String>();
                            }
                            holder.sets[3].add(sEmail);
                        }
                    } while (emailCursor.moveToNext());
                }
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        // The subclass passes run after the base passes and add to the same holders.
        loadEmails(stringSetHolderMap);
        loadCompanies(stringSetHolderMap);
    }

    /**
     * Same type split as the phone pass in loadPeople, but limited to one person through a bound
     * argument. It writes into the caller's slots 0 and 1, which must already exist.
     */
    public final void loadPhonesFor(HashSet[] hashSetArray, String sPersonId) {
        Cursor phoneCursor = null;

        try {
            phoneCursor = contentResolver.query(phonesUri, new String[] {
                    numberColumn, typeColumn
            }, personColumn + " = ?", new String[] {
                    sPersonId
            }, null);

            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    do {
                        String sPhone = phoneCursor
                                .getString(phoneCursor
                                        .getColumnIndex(numberColumn));
                        int phoneType = phoneCursor.getInt(phoneCursor
                                .getColumnIndex(typeColumn));

                        if (phoneType == 2) {
                            hashSetArray[0].add(sPhone);
                        } else {
                            hashSetArray[1].add(sPhone);
                        }
                    } while (phoneCursor.moveToNext());
                }
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
    }

    /**
     * Adds each non-null address from emailUri for this person to slot 3, which must already
     * exist.
     */
    public final void loadEmailAddressesFor(HashSet[] hashSetArray, String sPersonId) {
        Cursor emailCursor = null;

        try {
            emailCursor = contentResolver.query(emailUri,
                    new String[] {
                        dataColumn
                    },
                    personColumn + " = ?", new String[] {
                        sPersonId
                    }, null);

            if (emailCursor != null) {
                if (emailCursor.moveToFirst()) {
                    do {
                        String sEmail = emailCursor
                                .getString(emailCursor
                                        .getColumnIndex(dataColumn));

                        if (sEmail != null) {
                            hashSetArray[3].add(sEmail);
                        }
                    } while (emailCursor.moveToNext());
                }
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
    }
}
