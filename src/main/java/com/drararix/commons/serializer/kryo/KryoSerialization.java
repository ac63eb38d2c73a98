package com.drararix.commons.serializer.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Kryo serialization with the class written beside the object, so no class needs registering. A
 * Kryo instance is not thread-safe, so each thread keeps its own.
 */
public class KryoSerialization {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        return kryo;
    });

    public static byte[] serialize(Object object) {
        // Starts at 256 bytes; a maximum of -1 lets the buffer grow without limit, so large
        // objects never overflow it.
        Output output = new Output(256, -1);
        KRYO.get().writeClassAndObject(output, object);
        return output.toBytes();
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        // The cast is unchecked: a wrong T fails with ClassCastException where the caller assigns
        // the result, not here.
        return (T) KRYO.get().readClassAndObject(new Input(bytes));
    }
}
