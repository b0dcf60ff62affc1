package me.tordatix.speakon;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.tordatix.speakon.adapters.ListViewDemoAdapter;
import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.utils.SpeakonConstants;

/**
 * Picks one of the user's contacts. Returns "RESULTADO" = its objectId and "RESULTADO1" = its row.
 */
public class SearchableActivity extends AppCompatActivity {

    private List<ListViewItem> mItems = new ArrayList<ListViewItem>();
    private ListViewDemoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setTitle(intent.getStringExtra(SearchManager.QUERY));
        }

        ListView list = (ListView) findViewById(R.id.search_list);
        adapter = new ListViewDemoAdapter(this, mItems);
        list.setAdapter(adapter);
        showListData("");

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("RESULTADO", mItems.get(position).userId);
                result.putExtra("RESULTADO1", String.valueOf(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        ((EditText) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showListData(s.toString().trim().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // Contacts not already chosen in addedGroup whose full name or username contains word.
    private void showListData(String word) {
        mItems.clear();
        for (ParseUser user : SpeakOnContacts.myContacts.values()) {
            String fullname = user.getString("fullname");
            String username = user.getString("username");
            if ((fullname.toLowerCase().contains(word) || username.toLowerCase().contains(word)) && !SpeakonConstants.addedGroup.contains(user.getObjectId())) {
                if (user.getParseFile("thumbnail") != null && user.getParseFile("picture") != null && user.getParseFile("thumbnail").getUrl().length() > 0) {
                    mItems.add(new ListViewItem(user.getObjectId(), user.getParseFile("thumbnail").getUrl(), fullname, username, user.getParseFile("picture").getUrl()));
                } else {
                    mItems.add(new ListViewItem(user.getObjectId(), null, fullname, username, null));
                }
            }
        }
        Collections.sort(mItems, new Comparator<ListViewItem>() {
            @Override
            public int compare(ListViewItem lhs, ListViewItem rhs) {
                return lhs.title.compareToIgnoreCase(rhs.title);
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
