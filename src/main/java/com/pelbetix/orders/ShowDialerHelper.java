/*
 * Reduces a possibly null phone text to an optional holding only its plus signs and digits, or to
 * an empty optional when nothing remains.
 */
package com.pelbetix.orders;

import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Function;

abstract class ShowDialerHelper {
    protected Optional<String> clearTel (CharSequence tel) {
        return Optional.ofNullable(tel).map(new Function<CharSequence, String>() {
            @Override
            public String apply(CharSequence value) {
                // For example "+1 (555) 010-99" becomes "+155501099", while text without digits or
                // plus signs yields null.
                String cleared = value.toString().replaceAll("[^+0-9]+", "");
                return cleared.isEmpty() ? null : cleared;
            }
        });
    }
}
