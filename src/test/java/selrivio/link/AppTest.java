/*
 * Checks under Robolectric that the app's packaged resources match its R class and hold the
 * expected values. The ids helper walks every nested class of R by reflection into Id records.
 * Several tests reuse that list to count entries, resolve names back to ids, load each resource by
 * its type and sort out the bundler placeholders. drawableRefs reads a compiled XML drawable and
 * collects its android:drawable references, which the theme and icon tests compare against fixed
 * lists. The tests share only the application and its Resources, taken per test instance, and need
 * no call order.
 */
package selrivio.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.util.TypedValue;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Namespace URI that android: attributes carry in compiled XML, needed to look up
   * android:drawable by namespace and name.
   */
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Resources res = app.getResources();

  /** An id field of R: its resource type, resource name and value. */
  private record Id(String type, String name, int id) {}

  private static List<Id> ids() throws IllegalAccessException {
    List<Id> ids = new ArrayList<>();
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        // field.getInt(null) works only on static fields, so any instance field is skipped rather
        // than read.
        if (!Modifier.isStatic(field.getModifiers())) continue;
        // R turns dots in style names into underscores, so style fields are mapped back, for
        // example Theme_App_SplashScreen to Theme.App.SplashScreen, or lookups by name would not
        // match.
        String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
        ids.add(new Id(type.getSimpleName(), name, field.getInt(null)));
      }
    }
    return ids;
  }

  /** The android:drawable references of a compiled XML drawable, in order. */
  private List<Integer> drawableRefs(int id) throws Exception {
    List<Integer> refs = new ArrayList<>();
    try (XmlResourceParser xml = res.getXml(id)) {
      while (xml.next() != XmlPullParser.END_DOCUMENT) {
        // Each start tag that has attributes adds exactly one entry, and 0 when it has no
        // android:drawable, so the list keeps tag order and a stray attributed tag shows up as an
        // extra 0.
        if (xml.getEventType() == XmlPullParser.START_TAG && xml.getAttributeCount() > 0) {
          refs.add(xml.getAttributeResourceValue(ANDROID, "drawable", 0));
        }
      }
    }
    return refs;
  }

  // aapt packaged every resource under the id that R.java gives it.
  @Test
  public void packagedTableKeepsEveryIdOfR() throws Exception {
    List<Id> ids = ids();
    // Exact total over all R classes; adding or removing any resource changes it, and 43 of these
    // are the placeholders counted below.
    assertEquals(60, ids.size());
    for (Id entry : ids) {
      assertEquals(entry.type() + "/" + entry.name(),
          entry.id(), res.getIdentifier(entry.name(), entry.type(), "selrivio.link"));
    }
  }

  // The app starts from its manifest.
  @Test
  public void appStartsFromItsManifest() {
    ApplicationInfo info = app.getApplicationInfo();
    assertEquals("selrivio.link", app.getPackageName());
    assertEquals(res.getString(R.string.app_name), info.loadLabel(app.getPackageManager()));
    assertEquals(R.mipmap.ic_launcher, info.icon);
    assertEquals(R.mipmap.ic_launcher_round, info.roundIconRes);
    assertEquals(R.style.AppTheme, info.theme);
  }

  // Every field of every class in R resolves to a resource of that type and name, and loads.
  @Test
  public void everyIdResolvesToItsTypeAndName() throws Exception {
    for (Id entry : ids()) {
      int id = entry.id();
      // getResourceName yields package:type/name, so this one comparison checks both the type and
      // the name.
      assertEquals("selrivio.link:" + entry.type() + "/" + entry.name(), res.getResourceName(id));
      switch (entry.type()) {
        case "color": res.getColor(id, null); break;
        case "drawable": case "mipmap": assertNotNull(res.getDrawable(id, null)); break;
        case "integer": res.getInteger(id); break;
        case "raw": res.openRawResource(id).close(); break;
        case "string": assertNotNull(res.getString(id)); break;
        // Every other type is applied to a fresh theme as a style, so an id that is not a style
        // fails here.
        default: res.newTheme().applyStyle(id, true);
      }
    }
  }

  // The app theme and the splash theme built on it.
  @Test
  public void splashThemeBuildsOnAppTheme() throws Exception {
    TypedValue value = new TypedValue();
    for (int style : new int[] {R.style.AppTheme, R.style.Theme_App_SplashScreen}) {
      Resources.Theme theme = res.newTheme();
      theme.applyStyle(style, true);
      assertTrue(theme.resolveAttribute(android.R.attr.colorPrimary, value, true));
      assertEquals(res.getColor(R.color.colorPrimary, null), value.data);
      assertTrue(theme.resolveAttribute(android.R.attr.editTextBackground, value, true));
      assertEquals(R.drawable.rn_edit_text_material, value.resourceId);
      // No assertion on the result: the next line only needs the resolved resourceId.
      theme.resolveAttribute(android.R.attr.windowBackground, value, true);
      // Only the splash theme may use ic_launcher_background as its window background; the app
      // theme must resolve to something else.
      assertEquals(style == R.style.Theme_App_SplashScreen, value.resourceId == R.drawable.ic_launcher_background);
    }
    // The splash background must reference the splash color first and the logo second.
    assertEquals(List.of(R.color.splashscreen_background, R.drawable.splashscreen_logo),
        drawableRefs(R.drawable.ic_launcher_background));
    assertTrue(List.of("contain", "cover", "native").contains(res.getString(R.string.expo_splash_screen_resize_mode)));
  }

  // Both launcher icons are adaptive icons of the icon background and layers.
  @Test
  public void launcherIconsAreAdaptive() throws Exception {
    for (int icon : new int[] {R.mipmap.ic_launcher, R.mipmap.ic_launcher_round}) {
      assertTrue(res.getDrawable(icon, null) instanceof AdaptiveIconDrawable);
      // Both icons must list background, foreground and monochrome layers in that order.
      assertEquals(List.of(R.color.iconBackground, R.mipmap.ic_launcher_foreground, R.mipmap.ic_launcher_monochrome),
          drawableRefs(icon));
    }
  }

  // The dev server is on this machine, port 8081.
  @Test
  public void devServerIsThisMachine() throws Exception {
    // A literal address needs no name lookup, and the loopback check accepts any 127.x.x.x address
    // or ::1.
    assertTrue(InetAddress.getByName(res.getString(R.string.react_native_dev_server_ip)).isLoopbackAddress());
    assertEquals(8081, res.getInteger(R.integer.react_native_dev_server_port));
  }

  // The bundler's assets are blank placeholders; keep is the keep-list.
  @Test
  public void bundledAssetsAreBlankPlaceholders() throws Exception {
    int drawables = 0, raws = 0;
    for (Id entry : ids()) {
      // Only entries with this prefix are placeholders; any of them that is not a drawable is
      // counted and read as raw.
      if (!entry.name().startsWith("__node_modules_")) continue;
      if (entry.type().equals("drawable")) {
        drawables++;
        // A wholly transparent drawable reports PixelFormat.TRANSPARENT as its opacity.
        assertEquals(PixelFormat.TRANSPARENT, res.getDrawable(entry.id(), null).getOpacity());
      } else {
        raws++;
        try (InputStream in = res.openRawResource(entry.id())) {
          // A first read of -1 means the raw file is empty.
          assertEquals(-1, in.read());
        }
      }
    }
    assertEquals(15, drawables);
    assertEquals(28, raws);
    try (InputStream in = res.openRawResource(R.raw.keep)) {
      // The keep file only has to contain a tools:keep= attribute somewhere in its UTF-8 text.
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("tools:keep="));
    }
  }
}
