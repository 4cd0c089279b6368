/*
 * Offers one category group as a multi-choice dialog behind a button and turns the ticked
 * categories into an SQL condition on subject keys. The choices load from the database on the
 * first click in a background task. They are kept as display names in items and primary keys in
 * pks, with checked marking ticks by the same index. sqlConditions looks up the subjects of each
 * ticked category and returns "s.z_pk IN ..." over either their union or their intersection,
 * depending on useAndOperation. Arrays, settings and title are stored in a Bundle, so the fragment
 * can be rebuilt from saved state or from a combined bundle under key().
 */
package de.ralsabex.tourenframework.app.itemslist.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talmelix.fahrradguide.bayern.R;
import de.ralsabex.tourenframework.app.helpers.ValueFormatter;
import de.ralsabex.tourenframework.app.helpers.database.DBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

public class FilterCategorySubFragment extends FilterSubFragment {

    /**
     * Labels shown in the dialog; null until the first click loads them, which is what the click
     * handler tests.
     */
    private String[] items;
    /**
     * Category primary keys, index-aligned with items.
     */
    private String[] pks;
    /**
     * Tick state per item; null means no selection yet, and sqlConditions then contributes no
     * condition.
     */
    private boolean[] checked;
    private View view;
    private String categoryInternalName;
    private boolean useAndOperation;
    private String title;
    /**
     * -1 means no restriction; otherwise only categories used by subjects of this zSubjectType are
     * offered.
     */
    int limitToSubjectType = -1;

    /**
     * The chained setters return this. They must run before the view is created, because
     * onCreateView reads title.
     */
    public FilterCategorySubFragment init(String title, String categoryInternalName) {
        this.title = title;
        this.categoryInternalName = categoryInternalName;
        return this;
    }

    public FilterCategorySubFragment setUseAndOperation(boolean useAndOperation) {
        this.useAndOperation = useAndOperation;
        return this;
    }

    public FilterCategorySubFragment limitToSubjectType(int zSubjectType) {
        this.limitToSubjectType = zSubjectType;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBooleanArray("checked", checked);
            outState.putStringArray("items", items);
            outState.putString("categoryInternalName", categoryInternalName);
            outState.putString("title", title);
            outState.putStringArray("pks", pks);
            outState.putBoolean("useAndOperation", useAndOperation);
            // Stored under "additionalConditions" although it holds limitToSubjectType;
            // initFromBundle reads the same key, so the two must change together.
            outState.putInt("additionalConditions", limitToSubjectType);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        initFromBundle(savedInstanceState);
    }

    @Override
    public void initFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(key())) {
                savedInstanceState = savedInstanceState.getBundle(key());
            }

            if (savedInstanceState != null) {
                checked = savedInstanceState.getBooleanArray("checked");
                items = savedInstanceState.getStringArray("items");
                categoryInternalName = savedInstanceState.getString("categoryInternalName");
                title = savedInstanceState.getString("title");
                pks = savedInstanceState.getStringArray("pks");
                useAndOperation = savedInstanceState.getBoolean("useAndOperation");
                limitToSubjectType = savedInstanceState.getInt("additionalConditions");
                // The button is updated here only once the view exists; otherwise onCreateView
                // calls updateButton itself.
                if (view != null) {
                    updateButton();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.filter_button_fragment, container, false);
        assert view != null;

        if (savedInstanceState != null) {
            initFromBundle(savedInstanceState);
        }

        final Button button = (Button) view.findViewById(R.id.filterButton);
        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first click the choices load off the UI thread, while the button is
                // disabled and a progress bar shows. The dialog then opens in onPostExecute on the
                // UI thread; later clicks open it directly.
                if (items == null) {
                    button.setEnabled(false);
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            setupPopupChoices();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // A fragment left meanwhile has no activity to show the dialog in.
                            if (getActivity() != null) showPopup();
                            button.setEnabled(true);
                            view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            updateButton();
                        }
                    }.execute();
                } else {
                    showPopup();
                }
            }
        });
        updateButton();
        return view;
    }

    private void setupPopupChoices() {

        String sql;
        // With a subject-type limit, the query also joins through subjects, so only categories
        // with at least one subject of that type appear; DISTINCT removes the repeats this join
        // produces. The type number is concatenated into the SQL, while the group name is the
        // bound parameter.
        if (limitToSubjectType > -1) {
            sql = " SELECT DISTINCT c.zdisplayname, c.zinternalname, c.z_pk " +
                    " FROM znlcategory c, znlcategorygroup g, z_3groups rel, " +
                    " z_3subjects relSub, znlsubject s " +
                    " WHERE c.z_pk = rel.z_3categories " +
                    " AND g.z_pk = rel.z_4groups " +
                    " AND g.zInternalName   = ? " +
                    " AND c.zInternalName   != '' " +
                    " AND c.zInternalName   != 'keineKreditkarte' " +
                    " AND relSub.z_3categories1 = c.z_pk " +
                    " AND relSub.z_8subjects    = s.z_pk " +
                    "AND s.zSubjectType        = " + limitToSubjectType + " " +
                    "ORDER BY c.zsortkey, c.zinternalname COLLATE LOCALIZED ";
        } else {
            sql = " SELECT c.zdisplayname, c.zinternalname, c.z_pk " +
                    " FROM znlcategory c, znlcategorygroup g, z_3groups rel " +
                    " WHERE c.z_pk = rel.z_3categories " +
                    " AND g.z_pk = rel.z_4groups " +
                    " AND g.zinternalname = ? " +
                    " AND c.zinternalname != '' " +
                    " ORDER BY c.zsortkey, c.zinternalname COLLATE LOCALIZED ";
        }
        // categoryInternalName fills the single ? in either query.
        Cursor cursor = DBHelper.get(getActivity()).sql(sql, categoryInternalName);
        ArrayList<String> tmpItems = new ArrayList<>();
        ArrayList<String> tmpPKs = new ArrayList<>();
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(0);
            String internalName = cursor.getString(1);
            if ((internalName != null && internalName.equals("regionaleKueche")) || (internalName != null && internalName.equals("Modem"))) continue;
            // The display name is preferred. Without one, the internal name is capitalised per
            // word, splitting on spaces, tabs, newlines, dots and hyphens, so "ruhigeLage" becomes
            // "Ruhigelage", which is then replaced by a fixed label. Rows with neither name are
            // dropped, and a key is added only together with its label, which keeps items and pks
            // aligned.
            if (displayName != null && displayName.length() > 0) {
                tmpItems.add(displayName);
                tmpPKs.add(cursor.getString(2));
            } else if (internalName != null && internalName.length() > 0) {
                //noinspection deprecation
                internalName = WordUtils.capitalizeFully(internalName, new char[]{' ', '\t', '\n', '.', '-'});
                if(internalName.equals("Ruhigelage")) internalName = "besonders ruhige Lage";
                tmpItems.add(internalName);
                tmpPKs.add(cursor.getString(2));
            }
        }
        cursor.close();
        assert items.length == pks.length;

        //noinspection SuspiciousToArrayCall
        items = tmpItems.toArray(new String[tmpItems.size()]);
        //noinspection SuspiciousToArrayCall
        pks = tmpPKs.toArray(new String[tmpPKs.size()]);

    }

    /**
     * checked is created lazily with one false per item. The dialog writes ticks straight into
     * that array, so selections persist across openings without a confirm step. The button text is
     * refreshed only when the dialog is cancelled.
     */
    private void showPopup() {
        if (checked == null) {
            checked = new boolean[items.length];
        }
        new AlertDialog.Builder(getActivity()).setMultiChoiceItems(items, checked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setTitle(title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateButton();
                    }
                })
                .create().show();
    }

    private void updateButton() {
        // Shows the ticked labels joined by commas: ticks at 0 and 2 of [A, B, C] give "A, C". The
        // text is grey "Keine Auswahl" when checked is null, and white otherwise, with the same
        // placeholder when nothing is ticked.
        Button but = ((Button) view.findViewById(R.id.filterButton));
        if (but != null) {
            if (checked == null) {
                but.setText("Keine Auswahl");
                but.setTextColor(0xffbbbbbb);
            } else {
                but.setTextColor(Color.WHITE);
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        if (buf.length() > 0) buf.append(", ");
                        buf.append(items[i]);
                    }
                }
                if (buf.length() == 0) {
                    but.setText("Keine Auswahl");
                } else {
                    but.setText(buf.toString());
                }
            }
        }
    }

    @Override
    public String key() {
        // Prefix plus group name identifies this sub-fragment's state inside a combined bundle, as
        // initFromBundle expects.
        return "cat:" + categoryInternalName;
    }

    @Override
    public void resetFilter() {
        // Only the ticks are dropped; items and pks stay loaded, so the next click opens the
        // dialog without reloading.
        checked = null;
    }

    @Override
    public String sqlConditions() {
        // Returns null when no selection was ever made. Both helpers also return null when nothing
        // is ticked, so FilterActivity skips this fragment.
        if (checked == null) return null;

        return useAndOperation ? sqlWithAnd() : sqlWithOr();
    }

    /**
     * Union: the subjects of each ticked category go into one set, so a subject in either category
     * qualifies, and duplicates fold in the set.
     */
    private String sqlWithOr() {

        String sqlBase = " SELECT rel.z_8subjects " +
                         " FROM z_3subjects rel " +
                         " WHERE rel.z_3categories1 = ? ";

        Set<String> spks = new HashSet<>();
        boolean hasSelected = false;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                hasSelected = true;
                Cursor cursor = DBHelper.get(getActivity()).sql(sqlBase, pks[i]);
                while (cursor.moveToNext()) {
                    spks.add(cursor.getString(0));
                }
                cursor.close();
            }
        }
        if (!hasSelected) return null;

        return "s.z_pk IN " + ValueFormatter.collectionToSQLArg(spks);

    }

    /**
     * Intersection: the first ticked category seeds the set, and each later one keeps only keys
     * already present, so {1,2,3} then {2,3,4} leaves {2,3}.
     */
    private String sqlWithAnd() {
        assert limitToSubjectType == -1; //ist nicht implementiert

        String sqlBase = " SELECT rel.z_8subjects " +
                " FROM z_3subjects rel " +
                " WHERE rel.z_3categories1 = ? ";

        Set<String> spksANDed = new HashSet<>();
        boolean firstRun = true;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                Cursor cursor = DBHelper.get(getActivity()).sql(sqlBase, pks[i]);
                // A ticked category without subjects makes the intersection empty, so the loop
                // stops with an empty set. firstRun is cleared so that an IN condition is still
                // returned rather than null.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    spksANDed.clear();
                    firstRun = false;
                    break;
                }

                Set<String> spksTMP = new HashSet<>();
                while (cursor.moveToNext()) {

                    String spk = cursor.getString(0);
                    if (!firstRun && !spksANDed.contains(spk)) continue; //das ist der Sinn hinter dem "AND"

                    spksTMP.add(spk);
                }
                cursor.close();
                spksANDed = spksTMP;
                firstRun = false;
            }
        }
        // Still true only if no category was ticked.
        if(firstRun) return null;

        return "s.z_pk IN " + ValueFormatter.collectionToSQLArg(spksANDed);
    }


}
