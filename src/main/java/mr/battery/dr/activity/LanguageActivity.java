/*
 * Shows a list of language rows with a check mark beside the stored choice, and switches the app's
 * locale when a row is tapped. A tap runs setLanguage, which applies the locale and saves the code
 * under the LANGUAGE preference only when it changed. It then runs updateLanguageMarks, which
 * redraws the marks from that saved value. Codes are a bare language, a language and country
 * joined by one space, or "N/A" for the default. The PreferenceStore is the shared state: it is
 * created in onCreate before any mark or language call, and closed in onDestroy.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.FrameLayout;
import com.rey.material.widget.RelativeLayout;

import java.util.Locale;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class LanguageActivity extends Activity {

    /**
     * Back control in the action bar; its click reaches onBackPressed through clickListener.
     */
    private FrameLayout backButton;

    /**
     * Row views for the language options, held only so initViews can attach clickListener; the
     * marks and labels inside them are looked up by id each time instead of through these fields.
     */
    private RelativeLayout defaultButton, enButton, viButton, jaButton, deButton, frButton;
    private RelativeLayout zhCnButton, zhTwButton, ruButton, esButton, esUsButton;
    private RelativeLayout hiButton, ptButton, inButton, thButton, koButton;
    private RelativeLayout trButton, arButton;

    /**
     * Opened in onCreate, then closed and cleared in onDestroy; every method that reads or writes
     * the stored language goes through it, so none of them may run before onCreate or after
     * onDestroy.
     */
    private PreferenceStore preferences;

    /**
     * One listener is shared by the back control and every language row; the clicked view's id
     * picks the language code, so a new row needs both an id here and a listener in initViews.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.btn_back:
                    onBackPressed();
                    break;

                // "N/A" marks the default choice and is stored as is; only when building the
                // Locale does applyLocale swap it for the value under NEW_VALUE_4.
                case R.id.btn_default:
                    setLanguage("N/A");
                    updateLanguageMarks();
                    break;

                case R.id.btn_en:
                    setLanguage("en");
                    updateLanguageMarks();
                    break;

                case R.id.btn_de:
                    setLanguage("de");
                    updateLanguageMarks();
                    break;

                case R.id.btn_fr:
                    setLanguage("fr");
                    updateLanguageMarks();
                    break;

                case R.id.btn_ru:
                    setLanguage("ru");
                    updateLanguageMarks();
                    break;

                case R.id.btn_es:
                    setLanguage("es");
                    updateLanguageMarks();
                    break;

                // Codes with a region put a single space between language and country, as in "es
                // US", which applyLocale splits into Locale("es", "US"); updateLanguageMarks
                // compares against the same spelling, so both places must change together.
                case R.id.btn_es_us:
                    setLanguage("es US");
                    updateLanguageMarks();
                    break;

                case R.id.btn_tr:
                    setLanguage("tr");
                    updateLanguageMarks();
                    break;

                case R.id.btn_pt:
                    setLanguage("pt");
                    updateLanguageMarks();
                    break;

                case R.id.btn_in:
                    setLanguage("in");
                    updateLanguageMarks();
                    break;

                case R.id.btn_ar:
                    setLanguage("ar");
                    updateLanguageMarks();
                    break;

                case R.id.btn_th:
                    setLanguage("th");
                    updateLanguageMarks();
                    break;

                case R.id.btn_vi:
                    setLanguage("vi");
                    updateLanguageMarks();
                    break;

                case R.id.btn_ja:
                    setLanguage("ja");
                    updateLanguageMarks();
                    break;

                case R.id.btn_ko:
                    setLanguage("ko");
                    updateLanguageMarks();
                    break;

                case R.id.btn_hi:
                    setLanguage("hi");
                    updateLanguageMarks();
                    break;

                case R.id.btn_zh_cn:
                    setLanguage("zh CN");
                    updateLanguageMarks();
                    break;

                case R.id.btn_zh_tw:
                    setLanguage("zh TW");
                    updateLanguageMarks();
                    break;

                // Ids with no case do nothing, leaving both the locale and the marks unchanged.
                default:
                    break;
            }
        }
    };

    /**
     * Looks up the system dimen named status_bar_height and returns its pixel size; when that
     * resource id is not found the result stays 0, so a placeholder sized from it collapses to
     * nothing.
     */
    public int getStatusBarHeight() {

        int result = 0;

        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }

        return result;
    }

    /**
     * On KitKat and later, makes the status bar translucent so the layout draws beneath it, then
     * sizes the placeholder view to the bar's height and paints it with color. Below KitKat
     * nothing changes. statusBarView must already have layout params, or the height assignment
     * fails.
     */
    public void applyStatusBarColor(View statusBarView, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBarView.getLayoutParams().height = statusBarHeight;
            statusBarView.setBackgroundColor(color);
        }
    }

    /**
     * The store must exist before updateLanguageMarks reads the saved code; the marks are found by
     * id, so they can be set before initViews wires the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_activity);

        preferences = new PreferenceStore(getApplicationContext());

        updateLanguageMarks();
        initViews();
    }

    /**
     * Persists the code only when it differs from the saved one, so tapping the row already chosen
     * neither reapplies the locale nor rewrites the preference. Example: saved "fr", tap fr,
     * nothing happens; tap de, the locale becomes de and then "de" is saved.
     */
    public void setLanguage(String language) {
        String savedLanguage = preferences.getValue("LANGUAGE");

        if (!language.equals(savedLanguage)) {
            applyLocale(language);
            preferences.setValue("LANGUAGE", language);
        }
    }

    /**
     * Colors the status bar and action bar, binds every row to clickListener and sets the
     * condensed fonts; it runs once from onCreate after the layout is inflated.
     */
    public void initViews() {

        // Lollipop and later color the status bar directly; older versions fall back to painting
        // the statusBarBackground placeholder through applyStatusBarColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            applyStatusBarColor(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        // The action bar takes the same primary color as the status bar so the two read as one
        // strip.
        findViewById(R.id.layout_action_bar).setBackgroundColor(ThemeColors.primaryColor);

        backButton = (FrameLayout) findViewById(R.id.btn_back);

        defaultButton = (RelativeLayout) findViewById(R.id.btn_default);
        enButton = (RelativeLayout) findViewById(R.id.btn_en);
        viButton = (RelativeLayout) findViewById(R.id.btn_vi);
        jaButton = (RelativeLayout) findViewById(R.id.btn_ja);
        deButton = (RelativeLayout) findViewById(R.id.btn_de);
        zhCnButton = (RelativeLayout) findViewById(R.id.btn_zh_cn);
        zhTwButton = (RelativeLayout) findViewById(R.id.btn_zh_tw);
        frButton = (RelativeLayout) findViewById(R.id.btn_fr);
        ruButton = (RelativeLayout) findViewById(R.id.btn_ru);
        esButton = (RelativeLayout) findViewById(R.id.btn_es);
        esUsButton = (RelativeLayout) findViewById(R.id.btn_es_us);
        hiButton = (RelativeLayout) findViewById(R.id.btn_hi);
        ptButton = (RelativeLayout) findViewById(R.id.btn_pt);
        inButton = (RelativeLayout) findViewById(R.id.btn_in);
        thButton = (RelativeLayout) findViewById(R.id.btn_th);
        koButton = (RelativeLayout) findViewById(R.id.btn_ko);
        trButton = (RelativeLayout) findViewById(R.id.btn_tr);
        arButton = (RelativeLayout) findViewById(R.id.btn_ar);

        backButton.setOnClickListener(clickListener);

        defaultButton.setOnClickListener(clickListener);
        enButton.setOnClickListener(clickListener);
        viButton.setOnClickListener(clickListener);
        jaButton.setOnClickListener(clickListener);
        deButton.setOnClickListener(clickListener);
        zhCnButton.setOnClickListener(clickListener);
        zhTwButton.setOnClickListener(clickListener);
        frButton.setOnClickListener(clickListener);
        ruButton.setOnClickListener(clickListener);
        esButton.setOnClickListener(clickListener);
        esUsButton.setOnClickListener(clickListener);
        hiButton.setOnClickListener(clickListener);
        ptButton.setOnClickListener(clickListener);
        inButton.setOnClickListener(clickListener);
        thButton.setOnClickListener(clickListener);
        koButton.setOnClickListener(clickListener);
        trButton.setOnClickListener(clickListener);
        arButton.setOnClickListener(clickListener);

        // Both fonts come from the app's assets; the bold one is used only for the title, the
        // regular one for every language label.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        TextView textView = (TextView) findViewById(R.id.tv_title);
        textView.setTypeface(typefaceBold);

        textView = (TextView) findViewById(R.id.tv_default);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_en);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_vi);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_ja);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_de);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_zh_cn);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_zh_tw);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_fr);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_ru);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_es);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_es_us);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_hi);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_pt);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_in);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_th);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_ko);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_tr);
        textView.setTypeface(typeface);

        textView = (TextView) findViewById(R.id.tv_ar);
        textView.setTypeface(typeface);
    }

    /**
     * Builds a Locale from the code, makes it the JVM default and pushes it into the base
     * context's resources, so strings loaded afterward come in that language. Views already on
     * screen keep their text; only the title and default-row labels are reloaded at the end.
     */
    public void applyLocale(String language) {

        String currentLanguage = preferences.getValue("NEW_VALUE_4");

        // For the default choice the code comes from the NEW_VALUE_4 preference instead of the
        // argument, and is then parsed the same way.
        if (language.equalsIgnoreCase("N/A")) {
            language = currentLanguage;
        }

        Locale locale = null;
        // One part gives a language-only Locale, two parts a language plus country: "zh CN"
        // becomes Locale("zh", "CN"), while "ja" becomes Locale("ja").
        String[] values = language.split(" ");
        if (values.length > 1) {
            locale = new Locale(values[0], values[1]);
        } else {
            locale = new Locale(values[0]);
        }
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.language);
        ((TextView) findViewById(R.id.tv_default)).setText(R.string.language_content_1);
    }

    /**
     * Derives the mark from the saved code rather than from the click, so it shows what
     * setLanguage actually stored; every mark is first tinted with color_blue_3.
     */
    public void updateLanguageMarks() {

        String language = preferences.getValue("LANGUAGE");



        ((ImageView) findViewById(R.id.img_default)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_en)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_vi)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_ja)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_de)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_zh_cn)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_zh_tw)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_fr)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_ru)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_es)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_es_us)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_hi)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_pt)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_in)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_th)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_ko)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_ar)).setColorFilter(getResources().getColor(R.color.color_blue_3));
        ((ImageView) findViewById(R.id.img_tr)).setColorFilter(getResources().getColor(R.color.color_blue_3));

        // Every mark is hidden first so that at most one is visible after the chain below.
        findViewById(R.id.img_default).setVisibility(View.INVISIBLE);

        findViewById(R.id.img_en).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_vi).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_ja).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_de).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_zh_cn).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_zh_tw).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_fr).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_ru).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_es).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_es_us).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_hi).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_pt).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_in).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_th).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_ko).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_tr).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_ar).setVisibility(View.INVISIBLE);

        // Matching ignores case; a saved code that matches no branch leaves every mark hidden.
        if (language.equalsIgnoreCase("N/A")) {

            findViewById(R.id.img_default).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("en")) {

            findViewById(R.id.img_en).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("vi")) {

            findViewById(R.id.img_vi).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("ja")) {

            findViewById(R.id.img_ja).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("de")) {

            findViewById(R.id.img_de).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("zh CN")) {

            findViewById(R.id.img_zh_cn).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("zh TW")) {

            findViewById(R.id.img_zh_tw).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("fr")) {

            findViewById(R.id.img_fr).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("ru")) {

            findViewById(R.id.img_ru).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("es")) {

            findViewById(R.id.img_es).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("es US")) {

            findViewById(R.id.img_es_us).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("hi")) {

            findViewById(R.id.img_hi).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("pt")) {

            findViewById(R.id.img_pt).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("in")) {

            findViewById(R.id.img_in).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("th")) {

            findViewById(R.id.img_th).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("ko")) {

            findViewById(R.id.img_ko).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("ar")) {

            findViewById(R.id.img_ar).setVisibility(View.VISIBLE);

        } else if (language.equalsIgnoreCase("tr")) {

            findViewById(R.id.img_tr).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Closes the store and nulls it, so a repeated call skips the close.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preferences != null) {
            preferences.close();
            preferences = null;
        }
    }
}
