/*
 * Reads contact details from ContactsContract for ContactReader. The constructor sets the base
 * class's URIs and column names, and the loaders query the Data table by mimetype. The bulk
 * loaders walk every row of one kind and add values to StringSetHolder entries already in the map,
 * keyed by contact_id. Rows whose contact is missing from the map are skipped, so the map must be
 * filled with people first. The For variants query one contact's rows and add to a set array that
 * the caller provides. Postal addresses go to slot 2 or 5, and organisations go to slot 4.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.HashSet;

public class ContactsSource extends ContactReader
{
    public ContactsSource(Context context)
    {
        super(context);
        peopleUri = ContactsContract.Contacts.CONTENT_URI;
        contactMethodsUri = ContactsContract.Data.CONTENT_URI;
        phonesUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // numberColumn and dataColumn both point at data1, the generic value column of the Data
        // table.
        nameColumn = "display_name";
        personColumn = "contact_id";
        numberColumn = "data1";
        typeColumn = "data2";
        dataColumn = "data1";
    }

    /**
     * Reads every postal-address row, not email rows, and joins the structured fields data4 to
     * data10 (street through country) in that order, with no separators.
     */
    @Override
    public void loadEmails(HashMap h)
    {
        String projection[] = { personColumn, "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data2" };
        String selection = "mimetype = ?";
        String[] selectionArgs = { "vnd.android.cursor.item/postal-address_v2" };
        Cursor cursor = contentResolver.query(contactMethodsUri, projection, selection, selectionArgs, null);
        try
        {
            // A null cursor or a query with no rows leaves the map untouched.
            if (cursor != null&&cursor.moveToFirst())
            {
                do
                {
                    String key = cursor.getString(cursor.getColumnIndex(personColumn));
                    // The contact_id string is the map key; rows for contacts not already in the
                    // map are passed over.
                    StringSetHolder data = (StringSetHolder) h.get(key);
                    if (data != null)
                    {
                        StringBuilder sb = new StringBuilder();

                        String value = cursor.getString(cursor.getColumnIndex("data4"));
                        if (value != null)
                            sb.append(value);
                        value = cursor.getString(cursor.getColumnIndex("data5"));
                        if (value != null)
                            sb.append(value);
                        value = cursor.getString(cursor.getColumnIndex("data6"));
                        if (value != null)
                            sb.append(value);
                        value = cursor.getString(cursor.getColumnIndex("data7"));
                        if (value != null)
                            sb.append(value);
                        value = cursor.getString(cursor.getColumnIndex("data8"));
                        if (value != null)
                            sb.append(value);
                        value = cursor.getString(cursor.getColumnIndex("data9"));
                        if (value != null)
                            sb.append(value);
                        value = cursor.getString(cursor.getColumnIndex("data10"));
                        if (value != null)
                            sb.append(value);
                        // Type 1 is StructuredPostal.TYPE_HOME, so home addresses go to slot 2 and
                        // every other type goes to slot 5.
                        if (cursor.getInt(cursor.getColumnIndex("data2")) == 1)
                        {
                            if (data.sets[2] == null)
                            {
                                data.sets[2] = new HashSet();
                            }
                            // Sets drop duplicates, so an address repeated on two rows is kept
                            // once. A row whose fields are all null adds an empty string.
                            data.sets[2].add(sb.toString());
                        }
                        else
                        {
                            if (data.sets[5] == null)
                            {
                                data.sets[5] = new HashSet();
                            }
                            data.sets[5].add(sb.toString());
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            // Closing in finally releases the cursor even when reading a row or casting a map
            // value throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Reads addresses the same way as loadEmails, but for a single contact id. sets[2] and sets[5]
     * must already exist, because this method adds to them without creating them.
     */
    @Override
    public final void loadEmailsFor(HashSet[] sets, String id)
    {
        String selection = personColumn + " = ? AND " + "mimetype = ?";
        String[] selectionArgs = { id, "vnd.android.cursor.item/postal-address_v2" };

        Cursor cursor = contentResolver.query(contactMethodsUri, new String[] { "data4", "data5", "data6", "data7",
                "data8", "data9", "data10", "data2" }, selection, selectionArgs, null);
        try
        {
            if (cursor != null&&cursor.moveToFirst())
            {
                do
                {
                    StringBuilder sb = new StringBuilder();

                    String data = cursor.getString(cursor.getColumnIndex("data4"));
                    if (data != null)
                        sb.append(data);
                    data = cursor.getString(cursor.getColumnIndex("data5"));
                    if (data != null)
                        sb.append(data);
                    data = cursor.getString(cursor.getColumnIndex("data6"));
                    if (data != null)
                        sb.append(data);
                    data = cursor.getString(cursor.getColumnIndex("data7"));
                    if (data != null)
                        sb.append(data);
                    data = cursor.getString(cursor.getColumnIndex("data8"));
                    if (data != null)
                        sb.append(data);
                    data = cursor.getString(cursor.getColumnIndex("data9"));
                    if (data != null)
                        sb.append(data);
                    data = cursor.getString(cursor.getColumnIndex("data10"));
                    if (data != null)
                        sb.append(data);
                    if (cursor.getInt(cursor.getColumnIndex("data2")) == 1)
                    {
                        sets[2].add(sb.toString());
                    }
                    else
                    {
                        sets[5].add(sb.toString());
                    }
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Keeps only the first non-null organisation name per contact: slot 4 is created only while it
     * is still null, so later rows for that contact are ignored.
     */
    @Override
    public void loadCompanies(HashMap h)
    {
        String selection = "mimetype = ?";
        String[] selectionArgs = { "vnd.android.cursor.item/organization" };

        Cursor cursor = contentResolver.query(contactMethodsUri, new String[] { personColumn, "data1" }, selection, selectionArgs, null);
        try
        {
            if (cursor != null&&cursor.moveToFirst())
            {
                do
                {
                    String key = cursor.getString(cursor.getColumnIndex(personColumn));

                    String value = cursor.getString(cursor.getColumnIndex("data1"));

                    StringSetHolder data = (StringSetHolder) h.get(key);
                    if (data != null && value != null && data.sets[4] == null)
                    {
                        data.sets[4] = new HashSet();
                        data.sets[4].add(value);
                    }
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * sets[4] must be non-null. The loop stops at the first non-null data1, matching the one-name
     * rule of loadCompanies, and rows with a null name are skipped.
     */
    @Override
    public final void loadCompaniesFor(HashSet[] sets, String id)
    {
        String selection = personColumn + " = ? AND " + "mimetype = ?";
        String[] selectionArgs = { id, "vnd.android.cursor.item/organization" };

        Cursor cursor = contentResolver.query(contactMethodsUri, new String[] { "data1" }, selection, selectionArgs, null);
        try
        {
            if (cursor != null&&cursor.moveToFirst())
            {
                do
                {
                    String value = cursor.getString(cursor.getColumnIndex("data1"));
                    if (value != null)
                    {
                        sets[4].add(value);
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

}
