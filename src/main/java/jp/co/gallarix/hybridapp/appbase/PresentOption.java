/*
 * Option that always reports a value, which may itself be null. hashCode follows the value, with
 * null hashing to 0, to match OptionBase.equals.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

final class PresentOption<T> extends OptionBase<T> {
    public final T value;

    public PresentOption(T value) {
        this.value = value;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
