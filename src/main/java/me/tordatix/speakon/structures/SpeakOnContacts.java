/*
 * Loads the signed-in user's contacts, blocked users, reported users, groups and address-book
 * invite candidates into static collections, then reports each load to one registered listener.
 * Contacts, blocked, reported and groups follow one path: a background Parse server query, then
 * unpinning the old rows under a pin label and pinning the new ones, then a local-datastore query
 * that refills the collection and calls the listener with 0 (rows found), 1 (none) or 2 (local
 * query error). loadContacts must run first, because it sets the context, SIM country and listener
 * that every later callback uses. Local phone numbers get a prefix only after getCountries has
 * built the country table, and getJsonLangs builds the language list and map from a bundled asset.
 */
package me.tordatix.speakon.structures;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.tordatix.speakon.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakOnContacts {

    /**
     * The single receiver of every load result; each loadContacts call replaces it, so only the
     * latest caller hears callbacks, including those of loads started earlier.
     */
    private static SpeakOnContactsInterface mContactListener;
    /**
     * Set by loadContacts; getFirstContacts reads the address book through its content resolver.
     */
    public static Context mcontext;
    /**
     * Sorted by "name" after getJsonLangs runs; getJsonLangs adds to this list and to languages on
     * each call and does not clear them first.
     */
    public static List<JSONObject> jsonLangs= new ArrayList<>();
    public static HashMap<String, String> languages = new HashMap<>();
    /**
     * Keyed by the objectId of each People row's user2; getListData checks it to avoid saving a
     * second People row for someone already known.
     */
    public static HashMap<String, ParseUser> myContacts = new HashMap<>();
    /**
     * Keyed by the objectId of user2 from Report rows.
     */
    public static HashMap<String , ParseUser> contactsReported = new HashMap<>();
    /**
     * Keyed by the objectId of user2 from Blocked rows.
     */
    public static HashMap<String , ParseUser> contactsBlocked  = new HashMap<>();
    public static HashMap<String , ParseUser> contactsUnknown  = new HashMap<>();
    /**
     * Keyed by group objectId, holding Group rows whose members include the current user.
     */
    public static HashMap<String, ParseObject> groupsMember = new HashMap<>();
    public static boolean openContacts = false;
    /**
     * Holds one {name, phone} object per pinned users_invite row, in ascending name_ order.
     */
    public static List<JSONObject> myContactsInvite = new ArrayList<>();
    /**
     * Maps a country "code" to its whole JSON entry; it stays null until getCountries runs, and
     * while null no local number is prefixed.
     */
    public static HashMap<String, JSONObject> jsonObjectHashMap;
    /**
     * The SIM country ISO code; lookups in jsonObjectHashMap uppercase it first.
     */
    static String countryCode;

    /**
     * The com argument selects the work. 3 refreshes only groups. With permission, 1 fetches
     * People and then syncs the address book, and any other value syncs the address book at once
     * on the calling thread. Without permission, 2 reads only the local caches, with no network,
     * and any other value fetches all four lists from the server. Example: com 2 without
     * permission runs four local queries and produces four listener callbacks.
     */
    public synchronized static void loadContacts(SpeakOnContactsInterface minterface, Context context,
                                                 boolean readContactsPermission,int com ) {
        mcontext = context;
        TelephonyManager tm = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = tm.getSimCountryIso();
        mContactListener = minterface;

        // Groups alone are refreshed; the other lists keep their current contents.
        if (com == 3){
            getGroups();
        }else {

            if (readContactsPermission) {
                // With com 1 the address-book sync waits until showListData(1) has rebuilt
                // myContacts from the pin. Other values call getFirstContacts directly, which
                // blocks on the content resolver and server saves.
                if (com == 1) getContactsParse(com);
                else getFirstContacts();
                getContactsParseBlocked();
                getContactsParseReported();
                getGroups();
            } else {

                // Cached-only path: each show method reads the local datastore, so results reflect
                // the last successful pin.
                if (com == 2){
                    showListData(0);
                    showListDataBlocked();
                    showListDataReported();
                    showListDataGroups();
                }else {
                    // With com 1, getContactsParse leads to showListData(1), which starts the
                    // address-book thread on this path too.
                    getContactsParse(com);
                    getContactsParseBlocked();
                    getContactsParseReported();
                    getGroups();
                }

            }
        }
    }

    synchronized private  static void refreshContacts(){

        // Every pinned users_invite row is removed before the address book is read again, so
        // invites for deleted contacts do not remain; find() blocks the calling thread.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("users_invite");
        query.fromLocalDatastore();
        try {
            List<ParseObject> lista = query.find();
            ParseObject.unpinAll(lista);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the address book, builds normalized, deduplicated users_invite rows, pins them and
     * then matches their numbers against server users. It blocks throughout, so it runs off the UI
     * thread when started by showListData.
     */
    synchronized private  static void getFirstContacts(){
        refreshContacts();

        // The phone data table has one row per number, so a contact with two mobile numbers is
        // considered twice.
        Cursor phones = mcontext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        List<String> telefonos = new ArrayList<>();
        List<ParseObject> contactos = new ArrayList<>();

        assert phones != null;
        while (phones.moveToNext())
        {
            String lasPhone = "";
            String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // Separators are stripped, so "(55) 1234-5678" becomes "5512345678"; a leading "+" is
            // kept.
            String contactNumber =phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).
                    replace("-","").
                    replace(" ","").
                    replace("_","").
                    replace("/","").
                    replace(".","").
                    replace("(","").
                    replace(")","");


            // A row is kept only if its trimmed name has more than 4 characters, its type is
            // mobile, its cleaned number has at least 5 characters and it has no "*". For example,
            // "Ana" is skipped for its 3-character name.
            if(name.trim().length()>4 &&
                    phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))== ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE &&
                    contactNumber.length()>=5 && !contactNumber.contains("*") &&  !lasPhone.equals(contactNumber)){

                // Numbers with "+" are taken as already international and stored without a country
                // prefix.
                if (contactNumber.contains("+")){

                    // A 14-character number starting "+521" loses that "1": "+5215512345678"
                    // becomes "+525512345678". Other "+" numbers are stored as cleaned.
                    if(contactNumber.startsWith("+521") && contactNumber.length()==14){

                        contactNumber = contactNumber.replace("+521","+52");
                        // telefonos deduplicates on the final number, so the first contact seen
                        // with a number wins and later names for it are dropped.
                        if (!telefonos.contains(contactNumber)) {

                            ParseObject userLocal = new ParseObject("users_invite");
                            userLocal.put("name_", name.toLowerCase());
                            userLocal.put("name", name);
                            userLocal.put("phone", contactNumber);

                            contactos.add(userLocal);
                            telefonos.add(contactNumber);
                        }
                    }else {

                        if (!telefonos.contains(contactNumber)) {


                            ParseObject userLocal = new ParseObject("users_invite");
                            userLocal.put("name_", name.toLowerCase());
                            userLocal.put("name", name);
                            userLocal.put("phone", contactNumber);

                            contactos.add(userLocal);
                            telefonos.add(contactNumber);

                        }
                    }

                }else if (jsonObjectHashMap != null && jsonObjectHashMap.containsKey(countryCode.toUpperCase())) {

                    // A local number gets the SIM country's "lada_sms" prefix; without the SIM
                    // country in the table it is skipped. A JSONException skips only this contact.
                    try {
                        if (!telefonos.contains(jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + contactNumber)) {

                            ParseObject userLocal = new ParseObject("users_invite");
                            userLocal.put("name_", name.toLowerCase());
                            userLocal.put("name", name);
                            userLocal.put("phone", jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + contactNumber);

                            contactos.add(userLocal);
                            telefonos.add(jsonObjectHashMap.get(countryCode.toUpperCase()).getString("lada_sms") + contactNumber);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        try {
            // The invites are pinned before the server match, so showListDataIvite can read them
            // from the local datastore. A pin failure skips getListData, and the listener is still
            // notified through getContactsParse(0).
            ParseObject.pinAll(contactos);
            getListData(telefonos);
        } catch (ParseException e) {
            e.printStackTrace();
            getContactsParse(0);
        }


        // The cursor stays open until the pin, the server match and their saves have finished.
        phones.close();
    }

    /**
     * Matches the numbers against the server users' phone_number field. For each match that is
     * neither the current user nor already in myContacts, it saves a People row with user1 as the
     * current user and user2 as the match. Saves block one at a time, and one catch covers the
     * whole loop, so a failed query or save ends the loop silently. It relies on myContacts
     * already being filled to avoid duplicate People rows.
     */
    synchronized private static void getListData(List<String> telefonos) {

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn("phone_number", telefonos);

        try {
            List<ParseUser> users = query.find();
            for (ParseUser user : users){
                // Excludes existing contacts and the current user, so someone whose own number is
                // in the address book is never added as their own friend.
                if (!myContacts.containsKey(user.getObjectId()) && !user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) ){
                    ParseObject addFriend = new ParseObject("People");
                    addFriend.put("user1", ParseUser.getCurrentUser());
                    addFriend.put("user2", user );
                    addFriend.save();

                }

            }


        } catch (ParseException e) {
        }

        // Reached after success or failure, so the contacts listener is always notified once the
        // People list has been reloaded.
        getContactsParse(0);
    }


    /**
     * Fetches the current user's People rows with user2 included, replaces the "people" pin with
     * them and then calls showListData(com). Unpin and pin errors are ignored, so showListData
     * always runs. A server error skips the pin and shows whatever was cached before.
     */
    synchronized private static void getContactsParse(final int com){

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("People");
        query2.whereEqualTo("user1", ParseUser.getCurrentUser());
        query2.include("user2");
        query2.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Unpinning before pinning means rows deleted on the server also vanish from
                    // the cache, and the local query then sees exactly the fetched rows.
                    ParseObject.unpinAllInBackground("people", new DeleteCallback() {
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground("people", objects, new SaveCallback() {
                                public void done(ParseException e) {
                                    showListData(com);
                                }
                            });
                        }
                    });
                }else {
                    showListData(com);
                }
            }
        });
    }

    /**
     * Fetches Blocked rows whose user and user1 both equal the current user, replaces the
     * "blocked" pin and then shows the cache. The local query uses the same two filters, so it
     * matches the rows pinned here.
     */
    synchronized public static void getContactsParseBlocked(){

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Blocked");
        query2.whereEqualTo("user", ParseUser.getCurrentUser());
        query2.whereEqualTo("user1",ParseUser.getCurrentUser());
        query2.include("user2");
        query2.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ParseObject.unpinAllInBackground("blocked", new DeleteCallback() {
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground("blocked", objects, new SaveCallback() {
                                public void done(ParseException e) {
                                    showListDataBlocked();
                                }
                            });
                        }
                    });
                }else {
                    showListDataBlocked();
                }
            }
        });
    }

    /**
     * Listener codes: 0 rows found, 1 none, 2 local query error. success is always true. The map
     * is cleared whenever the local query succeeds, so it is left empty when no rows come back.
     */
    synchronized private static void showListDataBlocked() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Blocked");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("user1",ParseUser.getCurrentUser());
        query.include("user2");
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        contactsBlocked.clear();
                        for (ParseObject user : objects) {
                            // A user blocked through two rows keeps one map entry, because the key
                            // is user2's objectId.
                            contactsBlocked.put(user.getParseUser("user2").getObjectId() , user.getParseUser("user2"));
                        }
                        mContactListener.loadContactsBlockedFinished(true , 0);

                    }else {
                        contactsBlocked.clear();
                        mContactListener.loadContactsBlockedFinished(true , 1);
                    }
                } else {
                    mContactListener.loadContactsBlockedFinished(true , 2);
                }
            }

        });
    }

    /**
     * Fetches Report rows where user1 is the current user, replaces the "report" pin and then
     * shows the cache, whether or not the fetch worked.
     */
    synchronized private static void getContactsParseReported(){

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Report");
        query2.whereEqualTo("user1", ParseUser.getCurrentUser());
        query2.include("user2");
        query2.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ParseObject.unpinAllInBackground("report", new DeleteCallback() {
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground("report", objects, new SaveCallback() {
                                public void done(ParseException e) {
                                    showListDataReported();
                                }
                            });
                        }
                    });
                }else {
                    showListDataReported();
                }
            }
        });
    }

    /**
     * Listener codes: 0 rows found, 1 none, 2 local query error.
     */
    synchronized private static void showListDataReported() {

        // The map is cleared before the query starts, not in its callback, so it is empty while
        // the query runs and stays empty after a local error.
        contactsReported.clear();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Report");
        query.whereEqualTo("user1", ParseUser.getCurrentUser());
        query.include("user2");
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if (objects.size() > 0) {

                        for (ParseObject user : objects){
                            contactsReported.put(user.getParseUser("user2").getObjectId() , user.getParseUser("user2"));
                        }
                        mContactListener.loadContactsReportedFinished(true, 0);

                    }else {
                        mContactListener.loadContactsReportedFinished(true, 1);
                    }
                } else {
                    mContactListener.loadContactsReportedFinished(true, 2);
                }
            }

        });
    }

    /**
     * The address-book read and its saves block, so the local query's callback, which runs on the
     * UI thread, starts them on their own thread.
     */
    private static final Runnable firstContacts = new Runnable() {
        public void run() {
            getFirstContacts();
        }
    };

    /**
     * With com 1, myContacts is rebuilt from the pin and then the address book is read on its own
     * thread; the listener is notified later, through getContactsParse(0). Any other com also
     * starts the invite-list load and notifies loadContactsFinished directly.
     */
    synchronized private static void showListData(final int com) {

        if (com == 1) {
            // Clearing happens before the async query, so myContacts is empty until the callback
            // refills it.
            myContacts.clear();

            ParseQuery<ParseObject> query = ParseQuery.getQuery("People");
            query.whereEqualTo("user1", ParseUser.getCurrentUser());
            query.include("user2");
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() > 0) {

                            for (ParseObject user : objects) {
                                // People rows whose user2 is missing are skipped rather than
                                // stored under a null key.
                                if (user.getParseUser("user2") !=null) {
                                    myContacts.put(user.getParseUser("user2").getObjectId(), user.getParseUser("user2"));
                                }
                            }
                            // Rows, no rows and a local error all start the address-book thread,
                            // so the sync runs even with an empty or unreadable cache.
                            new Thread(firstContacts).start();

                        } else {
                            new Thread(firstContacts).start();
                        }
                    } else {
                        new Thread(firstContacts).start();
                    }
                }
            });
        }else {
            // The invite list loads alongside the contacts, so loadContactsInviteFinished may
            // arrive before or after loadContactsFinished.
            showListDataIvite();

            myContacts.clear();

            ParseQuery<ParseObject> query = ParseQuery.getQuery("People");
            query.whereEqualTo("user1", ParseUser.getCurrentUser());
            query.include("user2");
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() > 0) {

                            for (ParseObject user : objects) {
                                if (user.getParseUser("user2") !=null) {
                                    myContacts.put(user.getParseUser("user2").getObjectId(), user.getParseUser("user2"));
                                }
                            }
                            // Codes: 0 rows found, 1 none, 2 local query error.
                            mContactListener.loadContactsFinished(true, 0);
                        } else {
                            mContactListener.loadContactsFinished(true, 1);
                        }
                    } else {
                        mContactListener.loadContactsFinished(true, 2);
                    }
                }
            });
        }
    }

    /**
     * Sorting on name_, the lowercased name, makes the order case-insensitive. The listener always
     * receives code 0, after rows, no rows or a local error alike, so callers cannot tell an empty
     * result from a failure.
     */
    synchronized private static void showListDataIvite() {

        myContactsInvite.clear();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("users_invite");
        query.orderByAscending("name_");
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {

                        for (ParseObject user : objects) {

                            // A JSONException skips only that row; the rest of the list is still
                            // built.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("name", user.getString("name"));
                                jsonObject.put("phone",user.getString("phone"));
                                myContactsInvite.add(jsonObject);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        mContactListener.loadContactsInviteFinished(true, 0);
                    } else {
                        mContactListener.loadContactsInviteFinished(true, 0);
                    }
                } else {
                    mContactListener.loadContactsInviteFinished(true, 0);
                }
            }
        });
    }

    /**
     * Rebuilds the country table from the countries.json asset, keyed by each entry's "code". The
     * map is replaced before reading, so after an IO or parse error it is empty, or partly filled
     * if parsing stopped mid-array, but never null. Only entries with an uppercase code can match,
     * because the lookup uppercases the SIM country.
     */
    synchronized public static void getCountries(Context mcontext) {

        jsonObjectHashMap = new HashMap<>();
        try {
            InputStream is = mcontext.getAssets().open("countries.json");
            // The buffer is sized by available(), filled by a single read and decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONArray json = new JSONArray(new String(buffer, "UTF-8"));
            for (int i=0; i<json.length(); i++) {
                jsonObjectHashMap.put(json.getJSONObject(i).getString("code"), json.getJSONObject(i));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks langs_es.json when the idioma string resource is "es" in any case, and langs_en.json
     * otherwise. Each entry's lowercased "code" maps to its "name" in languages. A JSONException
     * mid-array leaves both collections partly filled and the list unsorted.
     */
    synchronized public static void getJsonLangs(Context context) {

        try{
            InputStream is;

            if (context.getString(R.string.idioma).toLowerCase().equals("es")) {
                is = context.getAssets().open("langs_es.json");
            }else {
                is = context.getAssets().open("langs_en.json");
            }

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONArray json = new JSONArray(new String(buffer, "UTF-8"));
            for (int i=0; i<json.length(); i++) {
                JSONObject respuesta = json.getJSONObject(i);
                jsonLangs.add(json.getJSONObject(i));

                languages.put(respuesta.getString("code").toLowerCase(),respuesta.getString("name"));
            }
            Collections.sort(jsonLangs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {

                    int compare = 0;
                    try {
                        // String.compareTo is case-sensitive, so "Zulu" sorts before "afrikaans".
                        // An entry without "name" compares equal to everything.
                        compare = o1.getString("name").toString().compareTo(o2.getString("name").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return compare;
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Fetches Group rows whose members array contains the current user's objectId, with user
     * included, and replaces the "groups" pin. Unlike the other fetches, it pins only after a
     * successful unpin, so the cache is never left holding old and new rows together.
     */
    synchronized public static void getGroups(){
        Log.e("Get Grupos","Grupos");

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Group");
        // Parse treats an equality test on an array field as "array contains this value".
        query2.whereEqualTo("members" , ParseUser.getCurrentUser().getObjectId());
        query2.include("user");
        query2.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // A server error skips the pin, and the groups shown are those already cached.
                    Log.e("Grupos",""+objects.size());
                    ParseObject.unpinAllInBackground("groups", new DeleteCallback() {
                        public void done(ParseException e) {
                            // On an unpin error the cached groups are read as they are, so the
                            // groups callback still fires.
                            if (e == null) {
                                ParseObject.pinAllInBackground("groups", objects, new SaveCallback() {
                                    public void done(ParseException e) {
                                        showListDataGroups();
                                    }
                                });
                            }else {
                                Log.e("Error: Grupos ",e.getMessage());
                                showListDataGroups();
                            }
                        }
                    });
                }else {
                    showListDataGroups();
                }
            }
        });
    }

    /**
     * Clears groupsMember before the local query, so after a local error the map stays empty.
     * Codes: 0 rows found, 1 none, 2 error.
     */
    synchronized private static void showListDataGroups() {

        groupsMember.clear();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
        query.whereEqualTo("members" , ParseUser.getCurrentUser().getObjectId());
        query.include("user");
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {

                        for (ParseObject group : objects){
                            groupsMember.put(group.getObjectId() , group);
                        }
                        mContactListener.loadGroupsFinished(true , 0);

                    }else {
                        mContactListener.loadGroupsFinished(true , 1);
                    }
                } else {
                    mContactListener.loadGroupsFinished(true , 2);
                }
            }
        });
    }

    /**
     * Every callback gets a success flag, which is true in every call made here, and a com code
     * whose meaning depends on the load, as noted at each caller.
     */
    public interface SpeakOnContactsInterface {
        void loadLangsFinished(boolean success, int com);
        void loadContactsFinished(boolean success, int com);
        void loadGroupsFinished(boolean success, int com);
        void loadContactsReportedFinished(boolean success, int com);
        void loadContactsBlockedFinished(boolean success, int com);
        void loadContactsInviteFinished(boolean success, int com);
    }
}
