package app.locale;

import handlers.BarcodeResult;

import messaging.LocalizationChannel;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.plugin.common.MethodChannel;

import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// Forwards the locales of a configuration to a channel.
public final class LocaleSetter {
    public final FlutterActivity owner;
    public final LocalizationChannel messenger;

    /// Installs this instance's handler on the channel host.
    public LocaleSetter(FlutterActivity owner, LocalizationChannel messenger) {
        BarcodeResult handler = new BarcodeResult(28, this);
        this.owner = owner;
        this.messenger = messenger;
        // The handler is installed only after both fields are assigned, so a call arriving through
        // it finds owner and messenger set.
        messenger.handler = handler;
    }

    /// Parses a tag such as `zh_Hant_HK` or `en-US` into a [Locale].
    public static Locale parseLocale(String languageTag) {
        Locale.Builder builder = new Locale.Builder();
        // Underscores become hyphens, so `zh_Hant_HK` and `zh-Hant-HK` split alike into language,
        // script and region.
        String[] elements = languageTag.replace('_', '-').split("-");
        builder.setLanguage(elements[0]);
        int i = 1;
        if (elements.length > 1 && elements[1].length() == 4) {
            // Script: an exact 4-char ISO 15924 script code
            builder.setScript(elements[1]);
            i = 2;
        }
        // i moves past the script when one is present: `zh_Hant_HK` takes HK from index 2, `en-US`
        // takes US from index 1. Any later elements are ignored.
        if (elements.length > i && elements[i].length() >= 2 && elements[i].length() <= 3) {
            /// Region: a 2-letter ISO 3166 region code or 3-digit UN M.49 region code.
            builder.setRegion(elements[i]);
        }
        return builder.build();
    }

    /// Sends the configured locales to the channel as flat
    /// language, country, script and variant entries.
    public final void syncLocale(Configuration config) {
        List<Locale> ol = new ArrayList<>();
        LocaleList locales = config.getLocales();
        int l = locales.size();
        for (int i = 0; i < l; i++) {
            ol.add(locales.get(i));
        }
        List<String> rl = new ArrayList<>();
        for (Locale locale : ol) {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            // Each locale adds exactly four strings in this fixed order, so two locales send eight
            // and the receiver must read them in groups of four.
            rl.add(locale.getLanguage());
            rl.add(locale.getCountry());
            rl.add(locale.getScript());
            rl.add(locale.getVariant());
        }
        ((MethodChannel) messenger.channel).invokeMethod("setLocale", rl, null);
    }
}
