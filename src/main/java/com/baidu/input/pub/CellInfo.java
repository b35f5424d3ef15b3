/*
 * Holds the descriptive strings and the numeric version, type and count fields of one cell entry,
 * filled through set_int and set_str. client_guid packs an ID in its low 8 bits and an enabled
 * flag in bit 31.
 */
package com.baidu.input.pub;

public final class CellInfo
{
	public String name;
	public String author;
	public String info;
	
	public String keywords;
	public String summary;
	public int server_guid;
	public int client_guid;
	public int ver1, ver2, ver3; // Version
	public int data_type; // Data Type
	public int inner_ver_from;
	public int inner_ver;
	
	public int type1, type2, type3;
	
	public int ci_count;
	public short index;
	
	public boolean checked;
	public boolean isInstall;
	
	/**
	 * 得到ID
	 */
	public final int getID()
	{
		// Example: client_guid 0x80000105 gives 0x05; bits 8 to 30 are ignored.
		return client_guid&0xff;
	}
	
	/**
	 * 得到状态
	 */
	public final boolean isEnabel()
	{
		// Reading the state also overwrites checked, so checked mirrors bit 31 only after this
		// call.
		checked = (client_guid&(1<<31))!=0;
		return checked;
	}
	
	/**
	 * 设置状态
	 * @param enable 可用
	 */
	public final void setEnable(boolean enable)
	{
		// Touches only bit 31, and checked stays stale until isEnabel runs. Setting the bit makes
		// client_guid negative.
		if (enable)
			client_guid |= (1<<31);
		else 
			client_guid &= (~(1<<31));
	}
	
	
	/**
	 * Overwrites client_guid whole, so the enabled bit comes from the argument.
	 */
	public final void set_int(int server_guid, int client_guid, int ver1, int ver2,
				int ver3, int data_type, int inner_ver_from, int inner_ver, 
					int type1, int type2, int type3, int ci_count)
	{
		this.server_guid = server_guid;
		this.client_guid = client_guid;
		this.ver1 = ver1;
		this.ver2 = ver2;
		this.ver3 = ver3;
		this.data_type = data_type;
		this.inner_ver_from = inner_ver_from;
		this.inner_ver = inner_ver;
		this.type1 = type1;
		this.type2 = type2;
		this.type3 = type3;
		this.ci_count = ci_count;
	}
	
	/**
	 * summary and index keep whatever they held before.
	 */
	public final void set_str(String name, String author, String keywords, String info)
	{
		this.name = name;
		this.author = author;
		this.keywords = keywords;
		this.info = info;
	}
}
