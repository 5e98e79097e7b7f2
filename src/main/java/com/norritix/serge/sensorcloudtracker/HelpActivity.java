/*
 * Shows the app's help as a vertical stack of WebViews, one per HTML string resource, inside a
 * collapsing-toolbar scroll view, and lets the options menu jump to a section. onCreate must run
 * first because it fills amWebView. onOptionsItemSelected later indexes that array to find the
 * scroll target, so every index a menu item maps to must point at a created view.
 */
package com.norritix.serge.sensorcloudtracker;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.norritix.serge.librarybase.CGlobal;

public class HelpActivity extends AppCompatActivity {

    NestedScrollView mScrollView;
    Resources mResource;
    /**
     * Help views in resource order; index i shows the string text_help{i}, and menu selections
     * scroll to one of these by index.
     */
    WebView amWebView[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResource = getResources();

        setContentView(R.layout.activity_help_web);

        // Main Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // enables "back" navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loading help text
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mScrollView = (NestedScrollView) findViewById(R.id.scrollview);
        collapsingToolbar.setTitle(getString(R.string.menu_help));

        LinearLayout ll = (LinearLayout) findViewById(R.id.help_layout);
        // Number of help sections; e.g. 9 creates views for text_help0 through text_help8.
        final int cnTextMax = mResource.getInteger(R.integer.TEXT_HELP_MAX);

        // Creating web views
        amWebView = new WebView[cnTextMax];
        for (int i=0;i<cnTextMax;i++) {
            String lsStrTag = "text_help"+String.valueOf(i);
            String lsVersion = "";
            // Only the last section is formatted with the app version; the others get an empty
            // format argument, which a string without placeholders ignores.
            if (i==(cnTextMax-1))
                lsVersion = CGlobal.GetAppVersion(this);
            // getIdentifier returns 0 for a missing name and getString then throws, so every
            // text_help index below the count must exist as a string resource.
            int ln = mResource.getIdentifier(lsStrTag, "string",getPackageName());
            String lsStr = getString(ln,lsVersion);
            amWebView[i] = new WebView(this);
            amWebView[i].loadData( lsStr, "text/html; charset=UTF-8", null);
            ll.addView(amWebView[i]);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays 0 for items not matched below, such as the up button, so those scroll to the first
        // section before the superclass handles the item.
        int iHelpIndex = 0;

        final int id = item.getItemId();
        if (id == R.id.menu_help0)
            iHelpIndex = 0;
        else if (id == R.id.menu_help1)
            iHelpIndex = getResources().getInteger(R.integer.menu_help_features);
        else if (id == R.id.menu_help2)
            iHelpIndex = getResources().getInteger(R.integer.menu_help_first_start);
        else if (id == R.id.menu_help3)
            iHelpIndex = getResources().getInteger(R.integer.menu_help_tracking);
        else if (id == R.id.menu_help4)
            iHelpIndex = mResource.getInteger(R.integer.menu_help_options);
        else if (id == R.id.menu_help5)
            iHelpIndex = mResource.getInteger(R.integer.menu_help_google_drive);
        else if (id == R.id.menu_help6)
            iHelpIndex = mResource.getInteger(R.integer.menu_help_remote);
        else if (id == R.id.menu_help7)
            iHelpIndex = mResource.getInteger(R.integer.menu_help_policy);
        else if (id == R.id.menu_help8)
            iHelpIndex = mResource.getInteger(R.integer.TEXT_HELP_MAX)-1; // last help entry

        final int iHelpIndexFinal = iHelpIndex;
        // The scroll is posted to the scroll view's queue so it runs after pending layout, when
        // getTop gives the section's position in the stack; each mapped resource integer must be
        // below TEXT_HELP_MAX or the array lookup throws.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, amWebView[iHelpIndexFinal].getTop());
            }
        });

        return super.onOptionsItemSelected(item);
    }

}
