package translation;

import android.content.Context;

import rx.Observable;

/**
 * Stand-in for the outside translation service of error messages, which can't be reached here:
 * it hands each text back unchanged, and gives no stream for an empty target language.
 */
public class TranslationService {

    private static final TranslationService instance = new TranslationService();

    public static TranslationService getInstance(Context context) {
        return instance;
    }

    public Observable<String> translate(String text, String from, String to) {
        return to == null || to.isEmpty() ? null : Observable.just(text);
    }
}
