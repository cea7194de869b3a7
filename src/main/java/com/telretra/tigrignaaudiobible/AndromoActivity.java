package com.telretra.tigrignaaudiobible;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Base of every screen: the screen's layout sits in R.layout.andromo_frame under a toolbar, beside
 * a navigation drawer listing the app's screens (R.array.activity_000_titles). On a top screen the
 * toolbar's home button opens the drawer; on a detail screen it is Up and goes to the parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached by going back: it can when the screen was
     * started from another screen of the task, i.e. it is not the task's root. style is the
     * screens' navigation style; "material" (toolbar Up) is the only one.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;

    // Whether Up may simply finish this screen, because its parent is below it.
    protected abstract boolean isParentReachable();

    // Simple class names of the screens the drawer opens, beside R.array.activity_000_titles.
    public abstract String[] getParentClassNamesArray();

    // Hooks for analytics; the app sends none.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Sets the screen's layout with setContentView(int); called from onCreate.
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist (after the subclass's onCreate), with the toolbar's
     * colour (-1 = none) and the text colour to use on it (-1 = the toolbar theme's).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    // Whether the screen colours the window itself; a hook, the base colours nothing.
    protected abstract boolean getHandleCustomWindowColor();

    // A detail screen shows Up instead of the drawer button.
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    // Puts the screen's layout into the frame's content area and sets up the toolbar and drawer.
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.andromo_frame);
        FrameLayout content = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, content, true);

        toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openScreen(position);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // A detail screen shows the Up arrow in place of the drawer button.
        drawerToggle.setDrawerIndicatorEnabled(!isDetailActivity());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        // The subclass's onCreate has run, so stubs it inflates are in place by now.
        int swatchColor = -1;
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(swatchColor, -1);
        onDelayedAdLoad();
    }

    // Called once after creation; the screens load their banner here.
    public void onDelayedAdLoad() {
    }

    // The screens inflate their own menu first; the base adds no items (the flag is the screen's own).
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcastMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                navigateUp();
            } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    // Starts the drawer's screen at the given position (unless it is this one) and closes the drawer.
    private void openScreen(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        String className = getPackageName() + "." + getParentClassNamesArray()[position];
        if (!className.equals(getClass().getName())) {
            Intent intent = new Intent();
            intent.setClassName(this, className);
            startActivity(intent);
        }
    }

    // Back to the parent: the screen below when it is there, else the manifest's parent started anew.
    private void navigateUp() {
        if (!isParentReachable()) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
            }
        }
        finish();
    }
}
