/*
 * Holds one candidate string with a numeric type, an index and a contact flag, and answers
 * questions by type: whether the candidate may be limited or deleted, and whether it counts as
 * English. set and copy overwrite an existing object in place instead of creating a new one.
 */
package com.baidu.input.pub;

public final class CoreString
{
	/**
	 * 可否设限
	 */
	public final boolean canLimit()
	{
		// False only for CAND_TYPE_COMBO, CAND_TYPE_YUNWORD, CAND_TYPE_PY_CJ and CAND_TYPE_PHRASE;
		// every other type, 0 included, returns true.
		switch(type){
		case CoreString.CAND_TYPE_COMBO:
		case CoreString.CAND_TYPE_YUNWORD:
		case CoreString.CAND_TYPE_PY_CJ:
		case CoreString.CAND_TYPE_PHRASE:
			return false;
		default: return true;
		}
	}
	
	/**
	 * 可否删除
	 */
	public final boolean canDel()
	{
		switch (type)
		{
		case 4:
		case 8:
		case 10:
		case 12:
			return true;
			
		default:
			return false;
		}
	}
	
	/**
	 * 是否可用
	 */
	public final boolean isAvailable()
	{
		return value!=null && value.length()!=0;
	}
	
	/**
	 * 设置
	 */
	public void set(String str, int type)
	{
		// index is left unchanged, so a negative INDEX_ value set earlier still makes isOccupted
		// true after an empty string is set.
		this.value = str;
		this.type = type;
		isContact = false;
	}
	
	/**
	 * 复制
	 */
	public final void copy(CoreString other)
	{
		// A null source leaves this object as it was.
		if (other != null) {
			value = other.value;
			type = other.type;
			index = other.index;
			isContact = other.isContact;
		}
	}
	
	/**
	 * 是否被占用
	 */
	public final boolean isOccupted()
	{
		// The INDEX_ constants are all negative, so entries marked with them count as occupied
		// even when value is empty.
		return (value!=null && value.length()!=0) || (index < 0);
	}
	
	/**
	 * 英文
	 */
	public final boolean isEn()
	{
		// Types 11, 12, 13 and CAND_TYPE_EN_TEMP (18) count as English; type 12 is also deletable.
		switch (type)
		{
		case 11:
		case 12:
		case 13:
		case CoreString.CAND_TYPE_EN_TEMP:
    		return true;
		}
		return false;
	}
	
	public String value;
	public int type = 0;
	public int index;
	public boolean isContact; 
	
	public static final byte CAND_TYPE_COMBO = 102;	
	public static final byte CAND_TYPE_VAR = 99;	//变量
	public static final byte CAND_TYPE_PHRASE = 15; //字典
	public static final byte CAND_TYPE_PY_CJ = 14;  //拼音长句
	public static final byte CAND_TYPE_EN_TEMP = 18;//英文
	public static final byte CAND_TYPE_YUNWORD = 101; //字词云
	public static final byte CAND_TYPE_YUNICON = 100;
	public static final int CAND_TYPE_WB_HZ = 21;
	public static final int CAND_TYPE_WB_CZ = 22;
	public static final int CAND_TYPE_WB_US_HZ = 23;
	public static final int CAND_TYPE_WB_US_CZ = 24;
	public static final int CAND_TYPE_SYM_LIAN = 25;
	
	public static final byte INDEX_CLOUD = -11;
	public static final byte INDEX_COMBO = -12;
	public static final byte INDEX_CONTACT = -10;
}
