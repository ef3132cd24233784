/*
 * Drives the app inside Robolectric as a user would, keeping its own stack of activity controllers
 * in place of the system back stack. Every action ends in settle, which idles the main looper,
 * records NFC dispatch changes, opens started activities and tears down finishing ones until
 * nothing changes. screen and tap walk the visible view tree through shown, which also records a
 * click action for each list row it builds; tap uses the rows from its own walk. nfcDispatchTo
 * holds which activity has foreground dispatch, so scan delivers a tag only to it.
 */
package com.cyvavik.driveline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import stubs.DrivelineStub;

/**
 * Runs the app as its user does: the manifest's launcher activity in Robolectric, following the
 * activities that it starts and finishes, with each background task run as it is started. Its
 * main is the README's start command: it starts the Driveline stub, then the app, and reads
 * commands (show, tap TEXT, type HINT TEXT, menu TITLE, page N, wait SECONDS,
 * scan NFID CAKEY UID, scan blank, quit), printing the screen after each.
 */
public class AppRunner {
    /**
     * Controllers of open activities, top first, since push and peek work at the head; current()
     * reads the top, so calling it before launch fails with a NullPointerException.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Filled by shown with each list row it builds; tap climbs from a matched text view to a key
     * here to click the row through its list.
     */
    private final Map<View, Runnable> rowClicks = new HashMap<>();
    /**
     * The toast screen last saw, so each toast is printed once only.
     */
    private Toast lastToast;
    /**
     * The activity holding NFC foreground dispatch, or null; scan delivers a tag only when this is
     * the top activity.
     */
    private Activity nfcDispatchTo;

    /** The device has NFC hardware, switched on, which Robolectric's NfcAdapter stands in for. */
    public AppRunner() {
        // Runs each AsyncTask's background work inline on the starting thread; its result is then
        // left to the main looper, which settle idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // NFC is reported as present and the adapter as enabled, so app code that checks for
        // either sees NFC available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        Process stub = startStub();
        // The stub is destroyed when the JVM shuts down, whichever way the run ends.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Console runs under JUnit so RobolectricTestRunner can set up the Android environment;
        // the exit code is 0 only if it passed.
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Console {
        @Test
        public void run() throws Exception {
            AppRunner app = new AppRunner();
            app.launch();
            System.out.println(app.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads commands until end of input or a line reading quit; the screen is printed
            // after every command, including unknown and failed ones.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                // At most three words, so type keeps spaces in its text: "type Username demo user"
                // gives hint Username and text "demo user".
                String[] words = line.trim().split(" ", 3);
                try {
                    switch (words[0]) {
                        // Everything after "tap " is the text, so it may hold spaces, e.g. "tap
                        // Red Route".
                        case "tap": app.tap(line.trim().substring(4)); break;
                        case "type": app.type(words[1], words.length > 2 ? words[2] : ""); break;
                        case "menu": app.menu(words[1]); break;
                        // Users count pages from 1, the pager from 0: "page 2" selects item 1.
                        case "page": app.page(Integer.parseInt(words[1]) - 1); break;
                        case "wait": app.waitSeconds(Integer.parseInt(words[1])); break;
                        case "scan":
                            // "scan 55501 CA-1001 04A1" passes the three words after "scan ";
                            // "scan blank" passes null, a tag with no NDEF.
                            app.scan(words[1].equals("blank") ? null : line.trim().substring(5).split(" "));
                            break;
                        default: break;
                    }
                } catch (RuntimeException e) {
                    System.out.println(e.getMessage());
                }
                System.out.println(app.screen());
            }
        }
    }

    /**
     * Starts the Driveline stub in a process of its own, with settings that override its file's
     * (such as FEATURE_STRING=), and returns once it serves.
     */
    public static Process startStub(String... settings) throws IOException {
        // Runs the stub with this JVM's own java binary and classpath, with the settings appended
        // as arguments.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DrivelineStub.class.getName()));
        command.addAll(List.of(settings));
        // stderr is merged into stdout, so the first line read is the stub's first output from
        // either stream.
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the stub prints a line; end of output, or any line but the serving banner,
        // means it failed to start.
        String firstLine = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        if (firstLine == null || !firstLine.startsWith("Driveline stub serving")) {
            throw new IllegalStateException("The Driveline stub did not start: " + firstLine);
        }
        return stub;
    }

    public Activity launch() throws Exception {
        // Resolves the launcher activity declared in this package, as a home screen would, rather
        // than naming a class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // Activities started during startup are followed here, so the one returned may not be the
        // launcher activity.
        settle();
        return current();
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** Runs what is due on the main looper, then follows the activities started and finished. */
    public void settle() throws Exception {
        // Repeats until a pass neither opens nor closes an activity, since either can post more
        // work or start another activity.
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Read right after idling, so enable and disable calls made by the work just run are
            // recorded before any activity opens.
            followNfcDispatch();
            changed = false;
            // One started intent is taken per pass; any others are taken on later passes, because
            // changed is set.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                changed = true;
                if (next.getComponent() != null) {
                    open(next);
                } else {
                    System.out.println("(opens the system screen " + next.getAction() + ")");
                }
            }
            // Iterates a copy because finishing controllers are removed from stack inside the
            // loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    changed = true;
                    boolean top = controller == stack.peek();
                    stack.remove(controller);
                    (top ? controller.pause().stop() : controller).destroy();
                    if (top && !stack.isEmpty()) {
                        // The activity that becomes the top comes back through restart and resume,
                        // as after pressing back.
                        stack.peek().restart().resume();
                    }
                }
            }
        }
    }

    private void open(Intent intent) throws Exception {
        // The covered activity is paused and stopped, as on a device when another opens on top.
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
            // Dispatch calls made while pausing are recorded first, then dropped: pausing ends
            // foreground dispatch whatever the activity called.
            followNfcDispatch();
            nfcDispatchTo = null;
        }
        // The intent must name an Activity class; setup takes the new activity through create,
        // start, post-create, resume and visible.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    public String screen() {
        // Starts with the activity's class name, e.g. "== TabbedActivity ==", then one line per
        // shown view that has text.
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + " ==\n");
        for (View view : shown(current().getWindow().getDecorView())) {
            out.append(describe(view));
        }
        // Only the latest dialog is checked, and from its own window, which the activity's decor
        // view does not contain.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            for (View view : shown(dialog.getWindow().getDecorView())) {
                out.append(describe(view));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast is printed on the first screen after it appears; lastToast is updated on every
        // call, so later screens skip it.
        if (toast != null && toast != lastToast) {
            out.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        lastToast = toast;
        return out.toString();
    }

    private static String describe(View view) {
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // A pager reads as its 1-based page and count: current item 2 of 3 gives "-- page 3 of
            // 3 --".
            return "-- page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + " --\n";
        }
        // Other views that are not text give no line; their children still come through shown.
        if (!(view instanceof TextView)) {
            return "";
        }
        String text = ((TextView) view).getText().toString();
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // Password fields print one star per character, so "demo-pass" reads as nine stars.
            boolean password = (field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            // A hint prefixes the text: hint Username with empty text gives "Username: ".
            return (field.getHint() == null ? "" : field.getHint() + ": ")
                    + (password ? "*".repeat(text.length()) : text) + "\n";
        }
        if (view instanceof Button) {
            // Buttons read in brackets, with a mark when disabled, e.g. "[Send] (disabled)".
            return "[" + text + "]" + (view.isEnabled() ? "" : " (disabled)") + "\n";
        }
        // Empty labels give no line.
        return text.isEmpty() ? "" : text + "\n";
    }

    /** The views that show, in order: of a pager only its current page, of a list its rows. */
    private List<View> shown(View view) {
        List<View> views = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so nothing under it is described or
        // tappable.
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        views.add(view);
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // The adapter must be a FragmentStatePagerAdapter; the view of the fragment getItem
            // returns for the current item is walked, and a null view adds nothing.
            View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            if (page != null) {
                views.addAll(shown(page));
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are built fresh through the adapter rather than taken from the list's
                // children, so every position appears, laid out or not.
                View row = list.getAdapter().getView(i, null, list);
                int position = i;
                // Stores how to click this row, passing its position as both position and id to
                // performItemClick.
                rowClicks.put(row, () -> list.performItemClick(row, position, position));
                views.addAll(shown(row));
            }
        } else if (view instanceof ViewGroup) {
            // Plain view groups are walked child by child in order; pagers and lists are not, so
            // only their current page or built rows appear.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** Taps the button or list row showing text, in the open dialog if there is one. */
    public void tap(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While a dialog shows, only its views can be tapped.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : current().getWindow().getDecorView();
        // The first view in walk order whose whole text matches wins.
        for (View view : shown(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                View row = view;
                // Climbs from the matched text toward the root until it reaches a built row, so
                // tapping any text inside a row clicks the whole row.
                while (row.getParent() instanceof View && !rowClicks.containsKey(row)) {
                    row = (View) row.getParent();
                }
                if (rowClicks.containsKey(row)) {
                    rowClicks.get(row).run();
                } else {
                    // Text outside any list row, such as a button, is clicked directly.
                    view.performClick();
                }
                // Settles so that dialogs, tasks and activities the tap starts have run before the
                // next screen.
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("Nothing showing reads " + text);
    }

    public void type(String hint, String text) throws Exception {
        // Only the activity window is searched, not a dialog; no settle follows, as setting text
        // starts nothing.
        for (View view : shown(current().getWindow().getDecorView())) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("No field " + hint);
    }

    /** Picks the item titled title from the toolbar's menu. */
    public void menu(String title) throws Exception {
        for (View view : shown(current().getWindow().getDecorView())) {
            if (view instanceof Toolbar) {
                for (int i = 0; i < ((Toolbar) view).getMenu().size(); i++) {
                    MenuItem item = ((Toolbar) view).getMenu().getItem(i);
                    if (title.equals(String.valueOf(item.getTitle()))) {
                        ((Toolbar) view).getMenu().performIdentifierAction(item.getItemId(), 0);
                        settle();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /**
     * position counts from 0; every shown pager moves at once, without smooth scrolling.
     */
    public void page(int position) throws Exception {
        for (View view : shown(current().getWindow().getDecorView())) {
            if (view instanceof ViewPager) {
                ((ViewPager) view).setCurrentItem(position, false);
            }
        }
        settle();
    }

    public void waitSeconds(int seconds) throws Exception {
        // Advances the main looper's clock by the given seconds, running everything posted with
        // delays up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /**
     * Follows the app's enabling and disabling of NFC foreground dispatch, in the order they
     * happen, as the device does; pausing the activity ends it, as on a device (see open).
     */
    private void followNfcDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (adapter == null) {
            return;
        }
        ShadowNfcAdapter nfc = shadowOf(adapter);
        // A disable counts only when made for the activity holding dispatch, so another activity's
        // disable does not end it.
        if (nfc.getDisabledActivity() != null && nfc.getDisabledActivity() == nfcDispatchTo) {
            nfcDispatchTo = null;
        }
        // Checked after the disable, so an activity that disabled and enabled again since the last
        // check keeps dispatch.
        if (nfc.getEnabledActivity() != null) {
            nfcDispatchTo = nfc.getEnabledActivity();
        }
        // The shadow's record is cleared by reflection, so the next check sees only calls made
        // after this one.
        ReflectionHelpers.setField(nfc, "disabledActivity", null);
        ReflectionHelpers.setField(nfc, "enabledActivity", null);
    }

    /**
     * Holds a card to the device: the discovered-tag intent that foreground dispatch delivers to
     * the activity in front that enabled it; the manifest names no other taker. A card holds Text
     * records of NFID and CA key, and its UID in hex; null is a tag with no NDEF.
     */
    public void scan(String[] nfidCaKeyUid) throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // Four-byte UID used for a blank tag; a card takes its UID from its hex word, e.g.
        // "04A1B2C3D4E5F6" gives seven bytes.
        byte[] uid = {4, 0, 0, 0};
        if (nfidCaKeyUid != null) {
            // One message of two Text records in language "en": NFID first, then CA key.
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(
                    NdefRecord.createTextRecord("en", nfidCaKeyUid[0]),
                    NdefRecord.createTextRecord("en", nfidCaKeyUid[1]))});
            // HexFormat throws IllegalArgumentException for an odd-length or non-hex UID.
            uid = HexFormat.of().parseHex(nfidCaKeyUid[2]);
        }
        // The mock tag has the UID and no technologies.
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(uid, new int[0], new android.os.Bundle[0], 0));
        // If the front activity does not hold foreground dispatch, the tag is dropped.
        if (nfcDispatchTo != current()) {
            System.out.println("(no app takes the tag)");
            return;
        }
        // The intent reaches the top activity through its onNewIntent.
        stack.peek().newIntent(intent);
        settle();
    }
}
