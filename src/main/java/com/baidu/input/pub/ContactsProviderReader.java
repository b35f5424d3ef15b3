/*
 * Binds the abstract reader to the contacts provider's people, phones, contact-method and
 * organization tables and their column names, and implements the email and company passes. The
 * contact-method queries filter on kind "2" and split rows by type: type 1 goes to slot 2, any
 * other type to slot 5. The company passes keep one company per person. The bulk methods add to
 * holders in a map that loadPeople built beforehand, creating slots as needed; the per-person
 * methods add to an array whose slots already exist.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;

public class ContactsProviderReader extends ContactReader {
    public ContactsProviderReader(Context context) {
        // The base constructor runs first to obtain the content resolver; the fields set after it
        // are read by every base-class query.
        super(context);
        peopleUri = Uri.parse("content://contacts/people");
        phonesUri = Uri.parse("content://contacts/phones");
        emailUri = Uri.parse("content://contacts/contact_methods/email");
        contactMethodsUri = Uri.parse("content://contacts/contact_methods");
        organizationsUri = Uri.parse("content://contacts/organizations");
        super.nameColumn = "name";
        super.numberColumn = "number";
        super.typeColumn = "type";
        super.personColumn = "person";
        super.dataColumn = "data";
    }

    @Override
    public void loadEmails(HashMap stringSetHolderMap) {
        Cursor emailCursor = null;

        try {
            // "data" is written out rather than taken from dataColumn; with this subclass's
            // settings both hold the same text.
            String[] projection = {personColumn, "data", typeColumn};
            String selection = "kind = ?";
            String[] selectionArgs = {"2"};
            String sortOrder = null;

            // Every contact method of kind "2" is read in one query, and rows are then matched to
            // people through the holder map.
            emailCursor = contentResolver.query(contactMethodsUri, projection,
                    selection, selectionArgs, sortOrder);

            if (emailCursor != null) {
                if (emailCursor.moveToFirst()) {
                    do {
                        String sPersonId = emailCursor.getString(emailCursor
                                .getColumnIndex(personColumn));
                        StringSetHolder holder = (StringSetHolder) stringSetHolderMap
                                .get(sPersonId);

                        // Rows for people not in the map are skipped before their data and type
                        // are read.
                        if (holder != null) {
                            String sEmail = emailCursor.getString(emailCursor
                                    .getColumnIndex("data"));
                            int emailType = emailCursor.getInt(emailCursor
                                    .getColumnIndex(typeColumn));

                            if (emailType == 1) {
                                if (holder.sets[2] == null) {
                                    holder.sets[2] = new HashSet<String>();
                                }
                                holder.sets[2].add(sEmail);
                            } else {
                                if (holder.sets[5] == null) {
                                    holder.sets[5] = new HashSet<String>();
                                }
                                holder.sets[5].add(sEmail);
                            }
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

    @Override
    public void loadEmailsFor(HashSet[] hashSetArray, String sPersonId) {
        Cursor emailCursor = null;

        try {
            String[] projection = {"data", typeColumn};
            // The two bound arguments, person id and then kind, fill the two placeholders in that
            // order.
            String selection = personColumn + " = ? AND kind = ?";
            String[] selectionArgs = {sPersonId, "2"};
            String sortOrder = null;

            emailCursor = contentResolver.query(contactMethodsUri, projection,
                    selection, selectionArgs, sortOrder);

            if (emailCursor != null) {
                if (emailCursor.moveToFirst()) {
                    do {
                        String sEmail = emailCursor.getString(emailCursor
                                .getColumnIndex("data"));
                        int emailType = emailCursor.getInt(emailCursor
                                .getColumnIndex(typeColumn));

                        // Same split as loadEmails; slots 2 and 5 must have been created by the
                        // caller, as collectData does.
                        if (emailType == 1) {
                            hashSetArray[2].add(sEmail);
                        } else {
                            hashSetArray[5].add(sEmail);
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

    /**
     * The parameter is the holder map from loadPeople. No selection is given, so every
     * organization row is read and matched by person id.
     */
    @Override
    public void loadCompanies(HashMap companiesMap) {
        Cursor companyCursor = null;

        try {
            String[] projection = {personColumn, "company"};
            String selection = null;
            String sortOrder = null;

            companyCursor = contentResolver.query(organizationsUri, projection,
                    selection, null, sortOrder);

            if (companyCursor != null) {
                if (companyCursor.moveToFirst()) {
                    do {
                        String sPersonId = companyCursor
                                .getString(companyCursor.getColumnIndex(personColumn));
                        StringSetHolder holder = (StringSetHolder) companiesMap.get(sPersonId);

                        if (holder != null) {
                            String sCompany = companyCursor.getString(companyCursor
                                    .getColumnIndex("company"));

                            // Only the first company found for each person is kept
                            if (sCompany != null && holder.sets[4] == null) {
                                holder.sets[4] = new HashSet<String>();
                                holder.sets[4].add(sCompany);
                            }
                        }
                    } while (companyCursor.moveToNext());
                }
            }
        } finally {
            if (companyCursor != null) {
                companyCursor.close();
            }
        }
    }

    /**
     * Stops at the first non-null company, so slot 4 receives at most one value per call; rows
     * with a null company are passed over until one is found.
     */
    @Override
    public final void loadCompaniesFor(HashSet[] hashSetArray, String sPersonId) {
        Cursor companyCursor = null;

        try {
            String[] projection = {"company"};
            String selection = personColumn + " = ?";
            String[] selectionArgs = {sPersonId};
            String sortOrder = null;

            companyCursor = contentResolver.query(organizationsUri, projection,
                    selection, selectionArgs, sortOrder);

            if (companyCursor != null) {
                if (companyCursor.moveToFirst()) {
                    do {
                        String sCompany = companyCursor.getString(companyCursor
                                .getColumnIndex("company"));

                        if (sCompany != null) {
                            hashSetArray[4].add(sCompany);
                            break;
                        }
                    } while (companyCursor.moveToNext());
                }
            }
        } finally {
            if (companyCursor != null) {
                companyCursor.close();
            }
        }
    }
}
