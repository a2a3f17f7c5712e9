/*
 * The README's start command: launches the phone MainActivity under Robolectric, types the
 * stand-in server's address (-Dserver, default https://localhost:8443) on its first screen, and
 * prints what each screen shows. Not part of the test run (its name matches no test pattern).
 */
package com.branovan.onestop.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (view instanceof EditText ? " hint \"" + ((EditText) view).getHint() + "\"" : "") : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    @Test public void start() throws Exception {
        TestKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("First screen:");
        print(content.getChildAt(0), "  ");
        ViewGroup form = (ViewGroup) content.getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(System.getProperty("server", "https://localhost:8443"));
        ((Button) form.getChildAt(2)).performClick();
        System.out.println("After Connect:");
        print(content.getChildAt(0), "  ");
        String page = shadowOf(activity.web).getLastLoadedUrl();
        System.out.println("WebView loaded " + page);
        try (var in = new URL(page).openStream()) { System.out.println("Page: " + new String(in.readAllBytes(), "UTF-8")); }
    }
}
