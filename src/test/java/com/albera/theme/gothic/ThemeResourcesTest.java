/*
 * Robolectric tests that check the theme app's packaged resources against its generated R class
 * and manifest. The R check is exact in both directions. The manifest must expose the label, icon,
 * theme, version and one app-widget receiver. Names listed in XML files and string arrays must
 * resolve to drawables that load, and parallel arrays must match in length. Layouts and the menu
 * must inflate with their expected views. The tests share the context and resources fields and
 * rely on two helpers: assertItemDrawables walks a pull parser to its end, and assertDrawable
 * resolves and loads one drawable by name.
 */
package com.albera.theme.gothic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AnalogClock;
import android.widget.ImageView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThemeResourcesTest {
    /**
     * Package name used both for identifier lookups and for package manager queries, so it must
     * match the application's own package.
     */
    private static final String PACKAGE = "com.albera.theme.gothic";
    /**
     * Namespace URI needed to read android-prefixed attributes from compiled XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * JUnit builds a fresh instance per test, so each test gets these fields anew from the
     * Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    @Test
    public void everyEntryOfRHasItsTypeNameAndNumberAndNoOtherEntryExists() throws Exception {
        Set<Integer> ids = new HashSet<>();
        // Indexed by the type byte of a resource id, holding the highest entry index seen for that
        // type; a type id above 0x10 would overflow this array.
        int[] lastEntry = new int[0x11];
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // R fields are static, so a null receiver reads their value.
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                // Name-to-id lookup must round-trip to the same id that the field holds.
                assertEquals(field.getName(), id, resources.getIdentifier(field.getName(), type.getSimpleName(), PACKAGE));
                ids.add(id);
                // For id 0x7f020005 the type byte is 0x02 and the entry is 5, so lastEntry[2]
                // becomes at least 5.
                lastEntry[id >> 16 & 0xff] = Math.max(lastEntry[id >> 16 & 0xff], id & 0xffff);
            }
        }
        // Counts distinct ids across all R nested classes; adding or removing any resource changes
        // this total.
        assertEquals(928, ids.size());
        // Type 0 is skipped. Each type is scanned from entry 0 to one past its highest known
        // entry, so a table entry absent from R fails the test.
        for (int type = 1; type < lastEntry.length; type++) {
            for (int entry = 0; entry <= lastEntry[type] + 1; entry++) {
                // Type 2 with entry 6 gives 0x7f020006.
                int id = 0x7f000000 | type << 16 | entry;
                try {
                    // The message argument is evaluated first, so an id absent from the table
                    // throws NotFoundException before the assertion runs. That exception is
                    // swallowed, and only ids present in the table but missing from R fail.
                    assertTrue(resources.getResourceName(id), ids.contains(id));
                } catch (Resources.NotFoundException absent) {
                }
            }
        }
    }

    @Test
    public void applicationCarriesLabelIconThemeAndVersion() throws Exception {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo application = packageManager.getApplicationInfo(PACKAGE, 0);
        assertEquals(R.string.app_name, application.labelRes);
        assertEquals(resources.getString(R.string.app_name), packageManager.getApplicationLabel(application).toString());
        assertEquals(R.drawable.ic_launcher, application.icon);
        assertEquals(R.style.AppTheme, application.theme);
        // versionName from the package info must equal the app_version string.
        assertEquals(resources.getString(R.string.app_version), packageManager.getPackageInfo(PACKAGE, 0).versionName);
    }

    @Test
    public void iconPackMapsComponentsToDrawables() throws Exception {
        // The same appfilter is read as raw bytes here and as compiled XML below; a null encoding
        // lets the parser detect it.
        XmlPullParser raw = Xml.newPullParser();
        raw.setInput(resources.openRawResource(R.raw.appfilter), null);
        assertEquals(10, assertItemDrawables(resources.getXml(R.xml.appfilter), true));
        assertEquals(10, assertItemDrawables(raw, true));
        // Items in the drawable XML carry no component attribute, so only their drawable names are
        // checked.
        assertEquals(10, assertItemDrawables(resources.getXml(R.xml.drawable), false));
    }

    @Test
    public void themeListsNameDrawablesAndLineUp() {
        // Every entry of these arrays must be the name of a loadable drawable.
        int[] drawableLists = {R.array.wallpapers, R.array.wallpaperlist, R.array.extra_wallpapers,
            R.array.backgroundlist, R.array.docklist, R.array.dock_backgroundlist, R.array.icon_pack,
            R.array.dock_pack, R.array.bubbleresources, R.array.clockpreviews};
        for (int list : drawableLists) {
            for (String name : resources.getStringArray(list)) {
                assertDrawable(name);
            }
        }
        for (int name : new int[] {R.string.default_wallpaper, R.string.theme_preview1, R.string.theme_preview2,
                R.string.theme_preview3, R.string.theme_preview4}) {
            assertDrawable(resources.getString(name));
        }
        for (String wallpaper : resources.getStringArray(R.array.wallpapers)) {
            // A wallpaper named n requires a drawable named n_thumb.
            assertDrawable(wallpaper + "_thumb");
        }
        // These arrays are read in parallel by index, so each must have as many entries as the
        // names array.
        int bubbles = resources.getStringArray(R.array.bubblenames).length;
        assertEquals(bubbles, resources.getStringArray(R.array.bubbleresources).length);
        assertEquals(bubbles, resources.getIntArray(R.array.bubblepaddings).length);
        assertEquals(bubbles, resources.getStringArray(R.array.bubblecolors).length);
        int clocks = resources.getStringArray(R.array.clocknames).length;
        for (int list : new int[] {R.array.clockpreviews, R.array.clockcolors, R.array.clockshadows, R.array.clockfonts}) {
            assertEquals(clocks, resources.getStringArray(list).length);
        }
        for (int list : new int[] {R.array.bubblecolors, R.array.clockcolors, R.array.clockshadows}) {
            for (String color : resources.getStringArray(list)) {
                // parseColor throws on an unparseable string, failing the test; its return value
                // is not needed.
                Color.parseColor(color);
            }
        }
        Color.parseColor(resources.getString(R.string.clockcolor));
        Color.parseColor(resources.getString(R.string.clockshadow));
    }

    @Test
    public void layoutsHoldTheirViewsAndMenuItsItem() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each row lists a layout first, then the view ids its inflated tree must contain.
        int[][] layouts = {
            {R.layout.mainadw, R.id.icon_grid},
            {R.layout.popup, R.id.RelativeLayout1, R.id.imageView1, R.id.textView1, R.id.textView2, R.id.menu_close},
            {R.layout.wallpaper_chooser, R.id.wallpaper, R.id.gallery, R.id.set},
        };
        for (int[] layout : layouts) {
            // With a null parent, the result is the layout's own top view.
            View root = inflater.inflate(layout[0], null);
            for (int i = 1; i < layout.length; i++) {
                assertNotNull(resources.getResourceEntryName(layout[i]), root.findViewById(layout[i]));
            }
        }
        assertTrue(inflater.inflate(R.layout.wallpaper_item, null) instanceof ImageView);
        RoboMenu menu = new RoboMenu(context);
        new MenuInflater(context).inflate(R.menu.menu, menu);
        assertEquals(1, menu.size());
        // The single menu item must have a non-empty title.
        assertNotEquals("", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void clockWidgetIsRegisteredWithItsLayout() throws Exception {
        // setPackage restricts resolution to this app's receivers.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(PACKAGE);
        // GET_META_DATA is required for activityInfo.metaData to be filled in.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
        assertEquals(1, receivers.size());
        assertEquals(R.xml.widget, receivers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        XmlResourceParser provider = resources.getXml(R.xml.widget);
        // Skips the start-document event and any prologue so the parser stops on the root element.
        while (provider.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("appwidget-provider", provider.getName());
        // Defaults to 0 when the attribute is missing, which then fails the next assertion.
        int layout = provider.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        assertEquals(R.layout.widget, layout);
        View widget = LayoutInflater.from(context).inflate(layout, null);
        assertEquals(R.id.widget, widget.getId());
        assertTrue(widget.findViewById(R.id.AnalogClock) instanceof AnalogClock);
    }

    @Test
    public void goThemeFilesAreXmlNamedAfterTheirFile() throws Exception {
        // Every raw resource must parse as well-formed XML, or parse throws.
        for (Field field : R.raw.class.getFields()) {
            try (InputStream in = resources.openRawResource(field.getInt(null))) {
                String root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getNodeName();
                // appfilter only has to parse; every other file's root element must equal its
                // resource name.
                if (!field.getName().equals("appfilter")) {
                    assertEquals(field.getName(), root);
                }
            }
        }
    }

    /**
     * Returns the number of item start tags. Each item's drawable must resolve, and when
     * mapsComponents is set, its component must look like ComponentInfo{a.b/a.b.C}, with word
     * characters and dots on each side of the slash.
     */
    private int assertItemDrawables(XmlPullParser parser, boolean mapsComponents) throws Exception {
        int items = 0;
        // Consumes the parser through END_DOCUMENT, so a parser passed in cannot be read again
        // afterwards.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                if (mapsComponents) {
                    assertTrue(parser.getAttributeValue(null, "component").matches("ComponentInfo\\{[\\w.]+/[\\w.]+\\}"));
                }
                assertDrawable(parser.getAttributeValue(null, "drawable"));
                items++;
            }
        }
        return items;
    }

    private void assertDrawable(String name) {
        // getIdentifier returns 0 when no drawable has that name; the name is used as the failure
        // message.
        int id = resources.getIdentifier(name, "drawable", PACKAGE);
        assertNotEquals(name, 0, id);
        // Loading the drawable confirms that its file decodes, not just that its name exists.
        assertNotNull(name, resources.getDrawable(id, null));
    }
}
