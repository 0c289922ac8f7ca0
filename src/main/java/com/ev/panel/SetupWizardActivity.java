/*
 * Builds a scrolling form in code that asks for building, block, flat number and home-screen
 * title, prefilled from Apt, and stores them with Apt.save. The block is picked from four buttons
 * A to D. The chosen letter is kept in the block field, and refreshBlocks repaints the buttons by
 * comparing each button's tag with it. KAYDET runs doSave, which requires a block and a positive
 * number, then saves, calls SetHome.ensure, shows Apt.code and closes the screen.
 */
package com.ev.panel;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

// KURULUM: daireyi ve ekran başlığını sor, kaydet.
public class SetupWizardActivity extends Activity {
    /**
     * These are the shared colours for the page background, card fill, text, muted labels, and the
     * accent used for the heading, the save button and the selected block.
     */
    static final int BG      = 0xFF000507, CARD = 0xFF0C1518, TXT = 0xFFEAF6F6,
                     MUTED   = 0xFF8FB3B3, CYAN = 0xFF3DE6E6;

    EditText buildingE, siteE, noE;
    LinearLayout blockRow;
    /**
     * An empty value means no block is chosen, and doSave refuses to save until it is set.
     */
    String block = "";

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 1.5, 7 dp gives 10.5 + 0.5
     * = 11 px.
     */
    int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Read before the buttons are built so that refreshBlocks at the end highlights the saved
        // letter. A stored value other than A to D highlights nothing but still passes doSave.
        block = Apt.block(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(40), dp(28), dp(40), dp(28));
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView h = new TextView(this); h.setText("KURULUM"); h.setTextColor(CYAN); h.setTextSize(15);
        root.addView(h);

        TextView t = new TextView(this); t.setText("Bu paneli hangi daireye kuruyorsunuz?"); t.setTextColor(TXT); t.setTextSize(24);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); tp.topMargin=dp(6); tp.bottomMargin=dp(22);
        root.addView(t, tp);

        // bina
        root.addView(fieldLabel("Bina"));
        buildingE = input("Örnek Bina 12", InputType.TYPE_CLASS_TEXT);
        buildingE.setText(Apt.building(this));
        root.addView(card(buildingE));

        // blok
        TextView bl = fieldLabel("Blok"); ((LinearLayout.LayoutParams)bl.getLayoutParams()).topMargin = dp(16);
        root.addView(bl);
        blockRow = new LinearLayout(this); blockRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(blockRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (String bn : new String[]{"A","B","C","D"}) blockRow.addView(blockBtn(bn));

        // no
        TextView nl = fieldLabel("Daire No"); ((LinearLayout.LayoutParams)nl.getLayoutParams()).topMargin = dp(16);
        root.addView(nl);
        noE = input("ör. 30", InputType.TYPE_CLASS_NUMBER);
        // Only a positive stored number is shown, so a fresh setup leaves the field empty with its
        // hint.
        if (Apt.no(this) > 0) noE.setText(String.valueOf(Apt.no(this)));
        root.addView(card(noE));

        // ekran başlığı
        TextView sl = fieldLabel("Ana ekran ortasındaki ad"); ((LinearLayout.LayoutParams)sl.getLayoutParams()).topMargin = dp(16);
        root.addView(sl);
        siteE = input("ör. RÜYA", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        siteE.setText(Apt.site(this));
        root.addView(card(siteE));

        // kaydet
        TextView save = new TextView(this); save.setText("KAYDET"); save.setTextColor(0xFF07140B);
        save.setTextSize(17); save.setTypeface(null, Typeface.BOLD); save.setGravity(Gravity.CENTER);
        save.setBackgroundColor(CYAN); save.setPadding(0,dp(15),0,dp(15));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); sp.topMargin=dp(28);
        save.setLayoutParams(sp);
        save.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ doSave(); }});
        root.addView(save);

        setContentView(scroll);
        // Must run after blockRow is filled, since it paints only existing children.
        refreshBlocks();
    }

    void doSave() {
        String building = buildingE.getText().toString().trim();
        // Empty or non-numeric text leaves no at 0, which the check below rejects with the
        // missing-number message.
        int no = 0; try { no = Integer.parseInt(noE.getText().toString().trim()); } catch (Exception e) {}
        if (block.length() == 0) { Toast.makeText(this, "Blok seçin", Toast.LENGTH_SHORT).show(); return; }
        if (no <= 0) { Toast.makeText(this, "Daire no girin", Toast.LENGTH_SHORT).show(); return; }
        // The building name is trimmed, but the title is passed exactly as typed.
        Apt.save(this, building, block, no, siteE.getText().toString());
        // Any failure in SetHome.ensure is ignored, so the save still completes and the screen
        // closes.
        try { SetHome.ensure(this); } catch (Exception e) {}
        Toast.makeText(this, "Kaydedildi: " + Apt.code(this), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * fieldLabel sets its own LinearLayout params so callers can cast getLayoutParams and add a
     * top margin.
     */
    TextView fieldLabel(String s){ TextView v=new TextView(this); v.setText(s); v.setTextColor(MUTED); v.setTextSize(13);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.bottomMargin=dp(6); v.setLayoutParams(lp); return v; }
    EditText input(String hint,int type){ EditText e=new EditText(this); e.setHint(hint); e.setTextColor(TXT); e.setHintTextColor(0xFF5A7A7A);
        e.setTextSize(18); e.setInputType(type); e.setBackgroundColor(Color.TRANSPARENT); e.setPadding(dp(12),dp(12),dp(12),dp(12)); return e; }
    View card(View child){ LinearLayout card=new LinearLayout(this); card.setBackgroundColor(CARD);
        // Wraps an input in a full-width strip with the card colour.
        card.addView(child, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); card.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return card; }

    TextView blockBtn(final String bn){
        TextView t=new TextView(this); t.setText(bn); t.setGravity(Gravity.CENTER); t.setTextSize(20);
        t.setPadding(0,dp(14),0,dp(14));
        // A weight of 1 with zero width splits the row evenly among the four buttons.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.rightMargin=dp(10); t.setLayoutParams(lp);
        // The tag holds the letter so refreshBlocks can match it against block.
        t.setTag(bn);
        t.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ block=bn; refreshBlocks(); }});
        return t;
    }
    void refreshBlocks(){
        for (int i=0;i<blockRow.getChildCount();i++){
            // Only the button whose tag equals block is drawn selected, and all the others are
            // reset to card colours.
            TextView t=(TextView)blockRow.getChildAt(i); boolean sel=t.getTag().equals(block);
            t.setBackgroundColor(sel?CYAN:CARD); t.setTextColor(sel?0xFF07140B:TXT); t.setTypeface(null, sel?Typeface.BOLD:Typeface.NORMAL);
        }
    }
}
