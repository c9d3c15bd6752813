/*
 * Fills the about view with the app version, a list of links rendered from HTML with tappable
 * anchors, and plain-text credits. Both resource arrays must hold at least one entry, because
 * element 0 is read unconditionally.
 */
package com.beldano.android.chessplanet.ui.dialogs.about;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.R;

public class AboutAppDialogHelper {

    public static void fillAboutInfo(View view, Context context){

        ( (TextView) view.findViewById(R.id.dialog_about_app_version)).setText(AppHelper.getAppVersion(context));

        TextView linksTV = (TextView) view.findViewById(R.id.dialog_about_app_links);
        String [] links = context.getResources().getStringArray(R.array.dialog_about_app_links);
        String linksText = links[0];
        // For ["A","B","C"] the loop builds "A<br/>B<br/>C", so each link renders on its own line.
        for (int i = 1; i < links.length; i++) {
            linksText += "<br/>" + links[i];
        }
        // fromHtml turns anchors into URL spans, and LinkMovementMethod makes them respond to
        // taps.
        linksTV.setText(Html.fromHtml(linksText));
        linksTV.setMovementMethod(LinkMovementMethod.getInstance());

        TextView creditsTV = (TextView) view.findViewById(R.id.dialog_about_app_credits);
        String [] creditsArray = context.getResources().getStringArray(R.array.dialog_about_app_credis);
        String creditsText = creditsArray[0];
        // Credits are plain text, so entries are joined with newlines rather than HTML breaks.
        for(int i = 1; i < creditsArray.length; i++) {
            creditsText += "\n" + creditsArray[i];
        }
        creditsTV.setText(creditsText);
    }

}
