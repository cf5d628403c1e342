/*
 * Supplies recent search queries as suggestions for this authority, storing the queries only and
 * no second line.
 */
package org.jaldavex.uranai_andr;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "org.jaldavex.uranai_andr";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
