package jp.co.gallarix.hybridapp.appbase;

import androidx.annotation.Nullable;

/**
 * Container that may or may not hold a value.
 * T represents the value-type.
 *
 */
public interface Option<T> {
    /**
     * Determine if this container contains a value.
     *
     * @return true if this Option contains a value, false otherwise.
     */
    boolean isPresent();

    /**
     * Returns a value if this Option contains a value.
     *
     * @return A value of type T if this option contains a value, null otherwise.
     */
    @Nullable
    T get();
}
