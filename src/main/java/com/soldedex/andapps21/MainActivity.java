/*
 * Builds a plain list of screen titles, one per class name in the resource array, and starts the
 * chosen class by name.
 */
package com.soldedex.andapps21;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the podcast screens named in R.array.activity_000_classes by their
 * titles and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        classNames = getResources().getStringArray(R.array.activity_000_classes);

        String[] titles = new String[classNames.length];

        for (int i = 0; i < classNames.length; i++) {
            // Titles are looked up by index, so row i stays paired with classNames[i].
            titles[i] = AnalyticsUtils.getActivityName(this, i);
        }

        ListView list = new ListView(this);

        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is a row index, which matches the class name array because both arrays
        // share one order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
