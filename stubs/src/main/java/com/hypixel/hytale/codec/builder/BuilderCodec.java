/*
 * Stand-in for the game server: decodes keyed values into a new object, one field setter per key.
 * A key that is absent leaves its field as the constructor made it.
 */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    /** Throws when a present value does not decode. */
    public T decode(Map<String, String> values) {
        T target = constructor.get();
        ExtraInfo extra = new ExtraInfo();
        for (Field<T, ?> field : fields) {
            field.decodeInto(target, values, extra);
        }
        return target;
    }

    @FunctionalInterface
    public interface Setter<T, F> {
        void set(T target, F value, ExtraInfo extra);
    }

    private record Field<T, F>(KeyedCodec<F> codec, Setter<T, F> setter) {
        void decodeInto(T target, Map<String, String> values, ExtraInfo extra) {
            String text = values.get(codec.getKey());
            if (text != null) {
                setter.set(target, codec.decode(text), extra);
            }
        }
    }

    public static class Builder<T> {
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> constructor) {
            this.constructor = constructor;
        }

        /**
         * The getter is ignored in this stub, so nothing here can encode. The server's builder
         * keeps it to read the field back out.
         */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, Setter<T, F> setter,
                                             BiFunction<T, ExtraInfo, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, List.copyOf(fields));
        }
    }

    /** One field being declared; add puts it on the builder. */
    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
