/*
 * The one empty Option, shared by every element type through the raw INSTANCE.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

/**
 * The empty Option. Callers read a required key with get() and answer a missing one by catching
 * NoSuchElementException.
 */
@SuppressWarnings("rawtypes")
final class EmptyOption<T> extends OptionBase<T> {
    /**
     * Raw, so that the single instance serves every T; callers cast it to the type they need.
     */
    public static final EmptyOption INSTANCE = new EmptyOption();

    private EmptyOption() {}

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public T get() {
        throw new NoSuchElementException("No value present");
    }

    @Override
    public int hashCode() {
        // Every empty Option is this one instance, so a constant hash is consistent.
        return 0;
    }
}
