/*
 * Builds a display order for categories by merging a saved ordering with the categories actually
 * present. The constructor takes the ordering from one source: a JSON profile in user settings, a
 * JSON blob in an SR2 resource, or a comma list in an SRT resource. From it the constructor fills
 * a key-to-SortingCat map and a key list whose sequence is the display order. Present categories
 * the source did not name are then added, with notes and favorites placed first and recent last.
 * getSortedCats reads the result, and the static helpers turn an ordered list back into JSON or a
 * comma list.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatsInOrder {

    public static final String TAG = "ub-catsinorder";

    /**
     * Keyed by the "type_value" string from SortingCat.createKey; entries created from a stored
     * order keep a null category until a matching real category is attached.
     */
    private HashMap<String, SortingCat> sortingCatsMap = new HashMap<>();
    /**
     * Display order of keys; getSortedCats walks this list and looks each key up in
     * sortingCatsMap.
     */
    private ArrayList<String> sortedSortingCatKeys = new ArrayList<>();

    public CatsInOrder(Context context, ArrayList<Category> realCats) {

        // Sorts the caller's list in place. Name order matters because the loop below appends
        // categories missing from the stored order in list order.
        realCats.sort((cat1, cat2) -> {
            return cat1.getName().compareTo(cat2.getName());
        });

        // only use a stored order when re-ordering is enabled
        UBUserSettingsDB usdb = UBUserSettingsDB.getInstance(context);
        boolean reorderingEnabled = UBActivity.getEnableReOrdering(context);
        // With re-ordering off, both the settings profile and SR2 are skipped, yet the SRT lookup
        // below still runs.
        String catJSONStr = reorderingEnabled ? usdb.getValue(UBUserSetting.UserSettingType.config, "RESOURCE_ORDER_PROFILE") : null;

        if (catJSONStr != null) {

            // try for sorting from local prefs
            getSortedCatsFromJSONArray(catJSONStr, realCats);
        }
        else {

            // try for sorting from server record primary or secondary location
            ResourceDB rdb = ResourceDB.getResourceDB(context);

            ResourceRec sr2 = reorderingEnabled ? rdb.getResourceByType(context,"SR2") : null;

            if (sr2 != null) {

                // get from new JSON str from blob or extra
                getSR2CatsByBlobOrExtra(realCats, sr2);
            }
            else {

                // see if SRT exists
                ResourceRec srt = rdb.getResourceByType(context, "SRT");
                // Reached only when there is no settings profile and no usable SR2 record.
                if (srt != null) {

                    // get SRT sorting array from blob or extra field
                    getSRTCatsByBlobOrExtra(realCats, srt, context);
                }
            }
        }

        // start extra sorting categories for notes, favorites, recent
        boolean needsNotesCat = false;
        boolean needsFavoritesCat = false;
        boolean needsRecentCat = false;

        // Add real categories to sorting categories (unless type and value sorting category was already added)
        String featureNotesKey = SortingCat.createKey("feature", "notes");
        String featureFavoritesKey = SortingCat.createKey("feature", "favorites");
        String featureRecentKey = SortingCat.createKey("feature", "recent");

        // Keys already in the map came from the stored order and were given their real category
        // there, so only categories missing from that order are added here.
        for (Category cat : realCats) {
            String catKey = SortingCat.createSortingCatKeyFromRealCat(cat, null, null, false);

            if (catKey == null) {
                Log.e(TAG, "key is null for cat: " + cat.getName());
                // A category without a key is left out; the others are still sorted.
                continue;
            }
            if (!sortingCatsMap.containsKey(catKey)) {

                // Feature categories are not appended in name order; they are placed after the
                // loop at fixed positions.
                if (catKey.equals(featureFavoritesKey)) {

                    // found a favorites cat
                    needsFavoritesCat = true;
                } else if (catKey.equals(featureNotesKey)) {

                    // found a notes cat
                    needsNotesCat = true;
                } else if (catKey.equals(featureRecentKey)) {

                    // found a recent cat
                    needsRecentCat = true;
                } else
                {
                    // default sorting for other sorting cats
                    sortingCatsMap.put(catKey, new SortingCat(cat));
                    sortedSortingCatKeys.add(catKey);
                }
            }
        }

        // Both notes and favorites go in at index 0, so when both are added the list starts
        // favorites, notes. New feature category objects are built here instead of reusing the
        // ones found in realCats.
        if (needsNotesCat) {
            addSortingCatToMap("feature","notes",null, new NotesCategory(context), 0);
        }

        if (needsFavoritesCat) {
            addSortingCatToMap("feature","favorites",null, new FavoritesCategory(context), 0);
        }

        if (needsRecentCat) {
            // Index -1 means append, so recent ends up last.
            addSortingCatToMap("feature","recent",null, new HistoryCategory(context), -1);
        }
        // finish extra sorting categories for notes, favorites, recent
    }

    /**
     * Stored entries with no real category attached are skipped, so ordered categories that are no
     * longer present drop out of the result.
     */
    public ArrayList<Category> getSortedCats() {

        ArrayList<Category> sortedCats = new ArrayList<>();

        for (String key : sortedSortingCatKeys) {

            SortingCat sortingCat = sortingCatsMap.get(key);

            if (sortingCat != null) {

                Category cat = sortingCat.cat;
                if (cat != null)
                    sortedCats.add(cat);
            }
        }

        return sortedCats;
    }

    private void getSR2CatsByBlobOrExtra(ArrayList<Category> realCats, ResourceRec sr2) {

        String catsStr = sr2.getBlobAsString();

        if (catsStr != null) {
            getSortedCatsFromJSONArray(catsStr, realCats);
        }
    }

    /**
     * Sorts the JSON entries by their "order" field, adds one SortingCat per entry in that order,
     * then attaches the matching real categories.
     */
    private void getSortedCatsFromJSONArray(String jsonArrayStr, ArrayList<Category> realCats) {

        // parse into SortingCat objects
        try {

            JSONArray catJSONArray = new JSONArray(jsonArrayStr);

            // sort objects by order property
            for(int i = 0; i < catJSONArray.length(); i++) {
                for(int j = i + 1; j < catJSONArray.length(); j++) {

                    JSONObject objI = catJSONArray.getJSONObject(i);
                    JSONObject objJ = catJSONArray.getJSONObject(j);

                    // Pairwise exchange sort, ascending. Orders 3,1,2: i=0 swaps with j=1 giving
                    // 1,3,2; i=1 swaps with j=2 giving 1,2,3.
                    if( objI.getInt("order") > objJ.getInt("order")) {
                        catJSONArray.put(i, objJ);
                        catJSONArray.put(j, objI);
                    }
                }
            }

            // add sorting categories using cat array type and value in new sorted order
            for (int i=0; i<catJSONArray.length(); i++) {
                JSONObject catObj = catJSONArray.getJSONObject(i);
                // getString and getInt throw when a field is missing, which ends parsing at that
                // entry.
                addSortingCatToMap(catObj.getString("type"), catObj.getString("value"),
                        null,null, -1);
            }

        } catch (JSONException e) {

            // Entries added before the failing one stay in the order. A failure during the sort
            // adds none.
            Log.e(TAG, "getSortedCatsFromJSONArray(), JSONException: " + e);
        }

        // attach real categories if sorting cats already exist
        for (Category cat : realCats) {

            // Keys are built the same way as in the constructor, so a stored type/value pair only
            // matches a category of the same class and code or resource ID.
            String sortingCatKey = SortingCat.createSortingCatKeyFromRealCat(cat, null, null, false);

            if (sortingCatKey != null) {

                SortingCat sortingCat = sortingCatsMap.get(sortingCatKey);
                if (sortingCat != null) {
                    sortingCat.setCat(cat);
                }
            }
        }
    }

    /**
     * Each comma token is first tried as a ContentCategory code. Failing that, it is tried as a
     * resource ID whose extra text before "^" names a category. Tokens that match nothing are
     * dropped.
     */
    private void getSRTCatsByBlobOrExtra(ArrayList<Category> realCats, ResourceRec srt, Context context) {

        // try to convert list of old-style SRT category codes and/or SR2 resources to SortingCat keys
        ResourceDB rdb = ResourceDB.getResourceDB(context);

        String catsStr = srt.getBlobAsString();

        if (catsStr != null) {

            StringTokenizer tokenizer = new StringTokenizer(catsStr, ",");

            tokens: while (tokenizer.hasMoreTokens()) {

                // convert the list of categories to sorting categories, putting them in the order they are in the list
                String catName;
                String catValStr = tokenizer.nextToken();

                // A token that is not an integer fails both parses and is ignored.
                try {

                    // catVal might already be an old-style numerical category val
                    int catVal = Integer.parseInt(catValStr);

                    // find cat in categories list that has this value

                    for (Category entry : realCats) {
                        if (entry instanceof ContentCategory) {

                            ContentCategory ubcat = (ContentCategory) entry;

                            if (ubcat.getCatCode() == catVal) {

                                // add this category and move to next value
                                addSortingCatToMap("category", "" + ubcat.getCatCode(),
                                        null, ubcat, -1);
                                // Skips the resource ID interpretation once the number matched a
                                // category code.
                                continue tokens;
                            }
                        }
                    }
                } catch (NumberFormatException nfe) {
                }

                // Same number, now read as a resource ID because no content category had that
                // code.
                try {

                    // catVal might be a resource ID
                    int resId = Integer.parseInt(catValStr);

                    ResourceRec resource = rdb.getResourceByID(context, resId);
                    if (resource != null) {
                        // category name is the part of extra before "^"
                        String extra = resource.getExtra();
                        if (extra != null && extra.contains("^")) {

                            // An extra of "Drugs^abc" yields the category name "Drugs".
                            catName = extra.substring(0, extra.indexOf("^"));

                            // now, find the category with this name (if one)

                            for (Category entry : realCats) {

                                if (entry.getName().equals(catName)) {

                                    // add this category and move to next value
                                    String sortingCatKey = SortingCat.createSortingCatKeyFromRealCat(entry, null, null, false);
                                    if (sortingCatKey != null) {
                                        StringBuilder catType = new StringBuilder();
                                        StringBuilder catValue = new StringBuilder();
                                        // Splits the key back into its parts, e.g. "ICL_57" into
                                        // "ICL" and "57".
                                        SortingCat.getKeyPartSBs(catType, catValue, sortingCatKey);
                                        addSortingCatToMap(catType.toString(), catValue.toString(), sortingCatKey, entry, -1);
                                        // Only the first category with that name is used.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (NumberFormatException nfe) {
                }
            }
        }
    }

    /**
     * A given key is used as-is; otherwise it is built from type and value. A fresh SortingCat
     * always replaces any map entry under the same key. catPosnInList -1 appends to the order, and
     * any other value inserts at that index.
     */
    private void addSortingCatToMap(String catType, String catValue, @Nullable String key, @Nullable Category cat, int catPosnInList) {

        if (key == null)
            key = SortingCat.createKey(catType, catValue);
        SortingCat sortingCat = new SortingCat(catType, catValue);

        // attach real category (if one)
        if (cat != null) {
            sortingCat.setCat(cat);
        }

        sortingCatsMap.put(key, sortingCat);
        if (catPosnInList == -1) {
            sortedSortingCatKeys.add(key);
        }
        else {
            sortedSortingCatKeys.add(catPosnInList,key);
        }
    }

    /**
     * Writes type, value and order fields, numbering order from 1 in list order, which is the
     * shape getSortedCatsFromJSONArray reads back.
     */
    public static JSONArray createCatJSONArray(ArrayList<Category> sortedCats) {

        JSONArray catArray = new JSONArray();

        int order = 1;
        for (Category cat : sortedCats) {
            SortingCat sortingCat = new SortingCat(cat);
            JSONObject catObj = sortingCat.toJSONObject(order++);
            catArray.put(catObj);
        }
        return catArray;
    }

    /**
     * Produces only the value part of each key, joined by commas.
     */
    public static String createOrderedValueList(ArrayList<Category> sortedCats) {

        // create a delimited list
        StringBuilder catOrderStr = new StringBuilder();

        for (Category cat : sortedCats) {

            if (catOrderStr.length() > 0)
                catOrderStr.append(",");

            // get the sorting value for this real category
            String catValue = SortingCat.createSortingCatKeyFromRealCat(cat, null, null, true);

            if (catValue != null)
                catOrderStr.append(catValue);
            else
                Log.e(TAG, "createOrderedValueList(), key is null for cat: " + cat.getName());
        }

        return catOrderStr.toString();
    }

    /**
     * One slot in the ordering. The key, type and value identify the category kind, and cat is the
     * real category shown there, if any.
     */
    public static class SortingCat {

        String key;
        String type;
        String value;
        Category cat;

        public SortingCat(String type, String value) {
            this.key = createKey(type,value);
            this.type = type;
            this.value = value;
        }

        /**
         * For a category class not recognised by createSortingCatKeyFromRealCat, the key, type and
         * value all stay null because the builders remain empty.
         */
        public SortingCat(Category cat) {
            this.cat = cat;

            StringBuilder typeSB = new StringBuilder();
            StringBuilder valueSB = new StringBuilder();
            this.key = createSortingCatKeyFromRealCat(cat,typeSB,valueSB,false);

            this.type = typeSB.length() > 0 ? typeSB.toString() : null;
            this.value = valueSB.length() > 0 ? valueSB.toString() : null;
        }

        public void setCat(Category cat) {
            this.cat = cat;
        }

        public String getKey() {
            return key;
        }

        /**
         * JSONException is rethrown unchecked, so callers such as createCatJSONArray need no try
         * block.
         */
        public JSONObject toJSONObject(int order) {

            JSONObject jObj = new JSONObject();

            try {
                jObj.put("type",type);
                jObj.put("value",value);
                jObj.put("order",order);
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return jObj;
        }

        @Override
        public String toString() {
            return "key: " + key;
        }

        // start real categories utility functions

        public static String createKey(String type, String value) {
            // "category" and "12" give "category_12"; "feature" and "notes" give "feature_notes".
            return type + "_" + value;
        }

        public static void getKeyPartSBs(StringBuilder type, StringBuilder value, String key) {

            // createKey is <TYPE>_<VALUE>, so split at the first "_"
            int posn = key.indexOf('_');
            if (posn != -1) {
                type.append(key.substring(0, posn));
                value.append(key.substring(posn+1));
            }
        }

        // return sorting category key for a real category (type and value appended to the builders if given)
        @Nullable
        public static String createSortingCatKeyFromRealCat(Category cat, @Nullable StringBuilder type, @Nullable StringBuilder value, boolean getValueOnly) {

            // The class checks run in the order written and the first match wins. A class matching
            // none leaves the type and value null, so the method returns null.
            String catType = null;
            String catValue = null;

            // GRASP category
            if (cat instanceof GraspCategory) {
                catType = "FCD";
                catValue = catType;
            }

            // MY FAVORITES category
            else if (cat instanceof FavoritesCategory) {
                catType = "feature";
                catValue = "favorites";
            }

            // MY NOTES category
            else if (cat instanceof NotesCategory) {
                catType = "feature";
                catValue = "notes";
            }

            // HISTORY category
            else if (cat instanceof HistoryCategory) {
                catType = "feature";
                catValue = "recent";
            }

            // JOURNALS, FORU category
            else if (cat instanceof ForuCategory) {
                ForuCategory foruCategory = (ForuCategory) cat;

                catType = "FRU";
                // Defaults to "FRU". Only the journals type switches to "JNL", giving the key
                // "JNL_JNL".
                switch (foruCategory.getForuType()) {
                    case foru_journals:
                        catType = "JNL";
                        break;
                    default:
                        break;
                }

                catValue = catType;
            }

            // MEDLINE category
            else if (cat instanceof MedlineCategory) {
                catType = "MLC";
                catValue = catType;
            }

            // IMPORTED category
            else if (cat instanceof WebCategory) {
                WebCategory webCat = (WebCategory) cat;
                // Imported categories are identified by resource ID, e.g. "ICL_57", and content
                // categories by category code, e.g. "category_12".
                catValue = "" + webCat.getResId();
                catType = "ICL";
            }

            // content categories
            else if (cat instanceof ContentCategory) {
                ContentCategory ubcat = (ContentCategory) cat;
                catValue = "" + ubcat.getCatCode();
                catType = "category";
            }

            // In value-only mode the type builder is left untouched and the value, or null, is
            // returned in place of a key.
            if (getValueOnly) {
                if (value != null && catValue != null)
                    value.append(catValue);
                return catValue;
            }

            if (type != null && catType != null)
                type.append(catType);

            if (value != null && catValue != null)
                value.append(catValue);

            // Every branch that sets catType also sets catValue, so a non-null key never contains
            // "null".
            return catType != null ? createKey(catType, catValue) : null;
        }

    }
}
