/*
 * Shared equality for Option implementations. Two present options are equal when their values
 * match by Objects.equals, two empty ones are always equal, and a present and an empty one never
 * are.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

abstract class OptionBase<T> implements Option<T> {
    public OptionBase() {}

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Option)) {
            return false;
        }

        boolean result = false;

        Option option = (Option) object;

        if (isPresent()) {
            result = option.isPresent() && Objects.equals(get(), option.get());
        }
        else {
            result = !option.isPresent();
        }

        return result;
    }
}
