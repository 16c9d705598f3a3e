package app.fragments;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * A device's effects for the tests (use all four with {@code @Config(shadows = ...)}). Robolectric's
 * shadows keep each parameter apart (an equalizer's properties do not follow its band levels), have
 * no presets and no band range, answer a strength with too many bytes, and on SDK 35 record no effect.
 */
public final class DeviceAudioEffects {

    static final String[] PRESETS = {"Normal", "Rock"};
    static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};
    static final int[] CENTER_FREQUENCIES = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};

    /** The effects made since the list was cleared, by the audio session they were made on. */
    static final List<Map.Entry<Integer, AudioEffect>> MADE = new CopyOnWriteArrayList<>();

    /**
     * Records each effect made (Robolectric's own record does not take SDK 35's native set-up).
     */
    @Implements(AudioEffect.class)
    public static class Recorded extends ShadowAudioEffect {

        @RealObject
        private AudioEffect effect;

        @Implementation
        protected int native_setup(Object weakThis, String type, String uuid, int priority, int audioSession,
                                   int deviceType, String deviceAddress, int[] id, Object[] desc,
                                   Parcel attributionSource, boolean probe) {
            MADE.add(new AbstractMap.SimpleEntry<>(audioSession, effect));
            return 0;
        }
    }

    /**
     * Five bands of -1500..1500 mB and two presets, whose levels and preset are its properties (as in
     * the real engine): a band level set makes the levels custom (preset -1), a preset sets the levels.
     */
    @Implements(Equalizer.class)
    public static class Engine extends Recorded {

        private final short[] levels = PRESET_LEVELS[0].clone();
        private short preset = 0;

        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            final ByteBuffer p = wrap(param), v = wrap(value);
            switch (p.getInt(0)) {
                case Equalizer.PARAM_BAND_LEVEL:
                    levels[p.getInt(4)] = v.getShort(0);
                    preset = -1;
                    return 0;
                case Equalizer.PARAM_CURRENT_PRESET:
                    preset = v.getShort(0);
                    System.arraycopy(PRESET_LEVELS[preset], 0, levels, 0, levels.length);
                    return 0;
                case 9: // PARAM_PROPERTIES: preset, band count, levels
                    preset = v.getShort(0);
                    for (int i = 0; i < levels.length; i++) levels[i] = v.getShort(4 + 2 * i);
                    return 0;
            }
            return super.native_setParameter(psize, param, vsize, value);
        }

        @Implementation
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            final ByteBuffer p = wrap(param), v = wrap(value);
            switch (p.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    v.putShort(0, (short) levels.length);
                    return 2;
                case Equalizer.PARAM_LEVEL_RANGE:
                    v.putShort(0, (short) -1500).putShort(2, (short) 1500);
                    return 4;
                case Equalizer.PARAM_BAND_LEVEL:
                    v.putShort(0, levels[p.getInt(4)]);
                    return 2;
                case Equalizer.PARAM_CENTER_FREQ:
                    v.putInt(0, CENTER_FREQUENCIES[p.getInt(4)]);
                    return 4;
                case Equalizer.PARAM_CURRENT_PRESET:
                    v.putShort(0, preset);
                    return 2;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    v.putShort(0, (short) PRESETS.length);
                    return 2;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    final byte[] name = PRESETS[p.getInt(4)].getBytes(StandardCharsets.ISO_8859_1);
                    v.put(name).put((byte) 0);
                    return name.length + 1;
                case 9:
                    v.putShort(0, preset).putShort(2, (short) levels.length);
                    for (int i = 0; i < levels.length; i++) v.putShort(4 + 2 * i, levels[i]);
                    return 4 + 2 * levels.length;
            }
            return super.native_getParameter(psize, param, vsize, value);
        }

        private static ByteBuffer wrap(byte[] bytes) {
            return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        }
    }

    /**
     * A bass boost whose strength can be set, from 0.
     */
    @Implements(BassBoost.class)
    public static class Strength extends Recorded {

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                case BassBoost.PARAM_STRENGTH_SUPPORTED:
                    return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1));
                case BassBoost.PARAM_STRENGTH:
                    return Optional.of(ByteBuffer.allocate(2));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    /**
     * The same for the virtualizer (its parameters have the same numbers).
     */
    @Implements(Virtualizer.class)
    public static class VirtualizerStrength extends Strength {
    }

    private DeviceAudioEffects() {
    }
}
