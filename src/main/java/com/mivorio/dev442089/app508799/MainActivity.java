/*
 * Launcher screen that builds its list from the class names in a string array resource and starts
 * the chosen screen by name. setContentView, called from the base onCreate, reads the names into
 * classNames so that onItemClick can map a list position back to a class.
 */
package com.mivorio.dev442089.app508799;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles and
 * starts the one tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Looks up a string named <class>_activity_title, e.g. Foo_activity_title; when none
            // exists getIdentifier returns 0 and the raw class name is shown instead.
            int id = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
            titles[i] = id != 0 ? getString(id) : classNames[i];
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes classNames directly because titles was built in the same order; the
        // named class must sit in the app's package.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
