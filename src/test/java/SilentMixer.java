/*
 * getMixer hands back one shared Mixer proxy whatever Info is asked for, and that mixer's getLine
 * builds a fresh Clip proxy on every call. Each clip's start is counted in the static starts
 * table, keyed by the clip proxy itself, while every other call falls to plain, which answers by
 * return type. started links a SoundManager to its count by reading the effect's player field,
 * then that player's clip field, through the emulator's reflection helper.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * An audio device for machines that have none: it hands out clips that play nothing and count
 * how often each was started.
 */
public class SilentMixer extends MixerProvider {
    /**
     * Nothing here clears the table, so a clip's count covers every start since the clip was made.
     */
    static final Hashtable starts = new Hashtable();

    /**
     * The empty subclass body is needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info info = new Mixer.Info("Silent", "tests", "no sound", "1") {
    };

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[] {type}, handler);
    }

    private static Object plain(Object self, Method method, Object[] args) {
        Class type = method.getReturnType();
        // Identity equals and hashCode let the Hashtable find a clip proxy again, since these
        // calls also pass through the handler.
        if (method.getName().equals("equals")) {
            return Boolean.valueOf(self == args[0]);
        } else if (method.getName().equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(self));
        } else if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return Integer.valueOf(0);
        } else if (type == long.class) {
            return Long.valueOf(0);
        } else if (type == float.class) {
            return Float.valueOf(0);
        }
        // Void and object-returning methods get null, which a proxy may return for void; String
        // getters get the word silent.
        return type == String.class ? "silent" : null;
    }

    private static final Mixer mixer = (Mixer) proxy(Mixer.class, new InvocationHandler() {
        public Object invoke(Object self, Method method, Object[] args) {
            if (method.getName().equals("isLineSupported")) {
                // Only Clip requests are accepted; a request for any other line class, such as
                // SourceDataLine, is refused.
                return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
            } else if (method.getName().equals("getLine")) {
                return proxy(Clip.class, new InvocationHandler() {
                    public Object invoke(Object clip, Method call, Object[] values) {
                        if (call.getName().equals("start")) {
                            Integer count = (Integer) starts.get(clip);
                            starts.put(clip, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
                        }
                        return plain(clip, call, values);
                    }
                });
            } else if (method.getName().equals("getMixerInfo")) {
                return info;
            }
            return plain(self, method, args);
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {info};
    }

    /**
     * wanted is ignored, and the one mixer answers for any Info.
     */
    public Mixer getMixer(Mixer.Info wanted) {
        return mixer;
    }

    /** How often the effect's clip was started. */
    static int started(SoundManager effect) throws Exception {
        Object player = Emulator.get(effect, "player");
        Integer count = (Integer) starts.get(Emulator.get(player, "clip"));
        // A clip that was never started has no entry and counts as 0.
        return count == null ? 0 : count.intValue();
    }
}
