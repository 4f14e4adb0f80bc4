/*
 * Builds every screen on one base layout. setContentView(int) inflates the toolbar and drawer
 * frame and nests the subclass's layout inside it. onCreate then chooses between a navigation
 * drawer and an Up arrow from the subclass's answers. The drawer lists the classes from
 * getParentClassNamesArray by their manifest labels and opens the tapped one through openScreen.
 * After creation, onPostCreate syncs the drawer icon and passes the toolbar's resolved colours to
 * onToolbarSwatchReady, while menu, Back and configuration events go to the drawer toggle first
 * when one exists.
 */
package com.lanrelio.newappbebvoo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of the app's screens: the toolbar as action bar, and the navigation drawer that lists
 * the top-level screens (or Up, on a screen below them).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The navigation style whose top-level screens are reached through the drawer. */
    private static final String NAVIGATION_MATERIAL = "material";

    /**
     * Set by setContentView(int), which the subclass's setContentView() must call; otherwise it
     * stays null and onCreate skips all toolbar and drawer setup.
     */
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Only setUpDrawer creates it, so it is null on detail screens, on screens with a reachable
     * parent and on screens without a toolbar; every use checks for null.
     */
    private ActionBarDrawerToggle drawerToggle;
    private String[] drawerClassNames;

    /** Sets the screen's own layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the top-level screens, as the drawer lists them. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (toolbar == null) {
            return;
        }
        if (!isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        // Makes getSupportActionBar non-null, which the Up branch below relies on.
        setSupportActionBar(toolbar);

        if (isDetailActivity() || isParentReachable()) {
            // Locked closed, the drawer can't be swiped open on a screen that shows Up instead of
            // the drawer toggle.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else {
            setUpDrawer();
        }
    }

    /** Puts the screen's layout below the toolbar, beside the navigation drawer. */
    @Override
    public void setContentView(int layoutResID) {
        // The base layout replaces any earlier content, and the screen's own layout is inflated
        // into content_frame with attachToRoot true, so it becomes a child there instead of being
        // returned detached.
        super.setContentView(R.layout.andromo_base);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
    }

    private void setUpDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        drawerClassNames = getParentClassNamesArray();
        List<CharSequence> labels = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String className : drawerClassNames) {
            try {
                // The label comes from the activity's manifest entry; a class missing from the
                // manifest shows its class name instead, so the list keeps one row per name and a
                // tapped position indexes drawerClassNames directly.
                labels.add(packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager));
            }
            catch (PackageManager.NameNotFoundException e) {
                labels.add(className);
            }
        }

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                openScreen(drawerClassNames[position]);
            }
        });
    }

    /** Opens the top-level screen of the given class, unless it is this one. */
    protected void openScreen(String className) {
        if (className.equals(getClass().getName())) {
            return;
        }
        Intent intent = new Intent().setClassName(this, className);
        // With CLEAR_TOP and SINGLE_TOP, a target already in the back stack has the screens above
        // it finished and receives the intent in onNewIntent, instead of a second instance being
        // created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Matches the drawer icon to the drawer's restored open or closed state, which is only
            // known after onCreate and state restore.
            drawerToggle.syncState();
        }
        // The background colour comes from the activity's theme, the foreground from the toolbar's
        // own context, whose theme may differ.
        if (toolbar != null && isToolbarEnabled()) {
            // The screen's views exist now, so it can tint them with the toolbar's colours.
            onToolbarSwatchReady(resolveColor(this, android.support.v7.appcompat.R.attr.colorPrimary),
                    resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary));
        }
    }

    /**
     * Resolves a theme colour attribute: an undefined attribute gives -1, a reference to a colour
     * resource or state list gives that resource's default colour, and a literal colour gives
     * value.data as it is.
     */
    private static int resolveColor(android.content.Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.resourceId != 0) {
            return android.support.v4.content.ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    protected void setToolbarTitle(int titleId) {
        // Null when the toolbar was missing or disabled, since setSupportActionBar only runs in
        // onCreate after both of those checks pass.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * Called when the toolbar's colours are known: its background and the colour of its text
     * and icons (-1 where none is set).
     */
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
    }

    /** Called when ads held back at start may load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu. The screens' menus keep their icons' own colours
     * (tintIcons is false in every call), so the base adds nothing to them.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On a drawer screen the toggle consumes the home button to open and close the drawer; on
        // other screens home is the Up arrow.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen, which returns to whatever screen started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Tells whether a screen goes Up to a parent: a detail screen always does; in the material
     * style a top-level screen, one listed in the drawer, does not.
     */
    public static class ParentChecker {

        /**
         * Example: a screen listed in the drawer gives false in the "material" style and true in
         * any other style; a detail screen gives true in every style; any activity that is not an
         * AndromoActivity gives false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity screen = (AndromoActivity) activity;
            if (screen.isDetailActivity()) {
                return true;
            }
            // Compares the runtime class's full name, so a subclass of a listed screen does not
            // count as listed.
            boolean topLevel = Arrays.asList(screen.getParentClassNamesArray()).contains(activity.getClass().getName());
            return !(topLevel && NAVIGATION_MATERIAL.equals(navigationStyle));
        }
    }
}
