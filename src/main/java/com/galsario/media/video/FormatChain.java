package com.galsario.media.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered list of format providers. Selection creates each format in turn and keeps the first one
 * a validator accepts.
 */
public class FormatChain<T> {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    public interface Provider<T> {
        /**
         * Create this link's format.
         *
         * @return result link
         */
        T create();

        /**
         * forward the create() request to {@link #source} and transform its output value.
         */
        abstract class TransformingProvider<T> implements Provider<T> {
            private final Provider<T> source;

            /**
             * Without a source, transform receives null.
             */
            public TransformingProvider() {
                this(null);
            }

            public TransformingProvider(Provider<T> source) {
                this.source = source;
            }

            @Override
            public T create() {
                return transform(source != null ? source.create() : null);
            }

            public abstract T transform(@Nullable T input);
        }
    }

    private final LinkedList<Provider<T>> providers = new LinkedList<Provider<T>>();

    public interface SetupValidator<T> {
        /**
         * Accept the setup or not
         *
         * @param value setup to be validated
         * @return true if accepted otherwise false.
         */
        boolean accept(T value) throws Exception;
    }

    public FormatChain<T> addProvider(@NonNull Provider<T> provider) {
        providers.add(provider);
        return this;
    }

    /**
     * Both getters throw NoSuchElementException on an empty chain.
     */
    public Provider<T> getFirstProvider() {
        return providers.getFirst();
    }

    public Provider<T> getLastProvider() {
        return providers.getLast();
    }

    /**
     * Removes only the first matching entry, compared with equals.
     */
    public FormatChain<T> removeProvider(@NonNull Provider<T> provider) {
        providers.remove(provider);
        return this;
    }

    /**
     * Create the formats of the chain in the order the providers were added and
     * return the first one the validator accepts.
     *
     * @param validator Validator help to determine if the format in the chain is acceptable
     * @return the first accepted format or {@code null} if nothing accepted
     */
    public T select(@NonNull SetupValidator<T> validator) {
        return selectDirected(validator, false);
    }

    /**
     * Same as {@link #select}, starting from the last provider when {@code reverse} is true.
     */
    public T selectDirected(@NonNull SetupValidator<T> validator, boolean reverse) {
        // An empty chain, or one where no format is accepted, gives null.
        final Iterator<Provider<T>> iter = reverse ? providers.descendingIterator() : providers.iterator();
        while (iter.hasNext()) {
            final Provider<T> provider = iter.next();
            try {
                // A wrapping provider re-creates its source's format on every call. Exceptions
                // from create or accept only skip this provider.
                final T format = provider.create();
                if (validator.accept(format)) {
                    return format;
                }
            } catch (Exception e) {
                logger.warn("failed to setup - {}", e.getMessage());
            }
        }
        return null;
    }
}
