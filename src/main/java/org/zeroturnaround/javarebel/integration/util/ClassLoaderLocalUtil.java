/*
 * Ties bytecode processors and class event listeners to the lifetime of a class loader. Each bind
 * wraps the given object in an adapter that shares one LoaderAttachment per loader. Once the
 * integration reports that loader destroyed, the attachment's flag makes each adapter unregister
 * itself on its next call. The attachment is kept reachable by a static field of a small class
 * generated and defined inside that loader. If that class cannot be made, a static set holds the
 * attachment instead, until it is destroyed.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.RestrictedClassClassPath;
import org.zeroturnaround.javarebel.integration.support.RestrictedLoaderClassPath;

/**
 * This util is used to bind a service with a class loader.
 * The service will be automatically removed once the class loader has been destroyed.
 */
public class ClassLoaderLocalUtil {

    /**
     * Keys are held weakly and compared by identity, and the values are weak references, so this
     * map alone keeps neither a loader nor its attachment alive.
     */
    private static final Map<ClassLoader, WeakReference<LoaderAttachment>> attachments =
        Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, WeakReference<LoaderAttachment>>(1));

    // keep all attachments that couldn't be stored in a holder class of their class loader
    private static final Set<LoaderAttachment> failedAttachements =
        Collections.synchronizedSet(new HashSet<LoaderAttachment>(1));

    /**
     * Binds to the class loader of the given processor.
     *
     * @see #bind(ClassBytecodeProcessor, ClassLoader)
     */
    public static ClassBytecodeProcessor bind(ClassBytecodeProcessor cbp) {
        // Uses the loader that defined the processor's own class, so the binding ends when that
        // loader is destroyed.
        return bind(cbp, cbp.getClass().getClassLoader());
    }

    public static ClassBytecodeProcessor bind(ClassBytecodeProcessor cbp, ClassLoader cl) {
        LoaderAttachment la = getAttachment(cl);
        ClassBytecodeProcessor result = new DestructibleClassBytecodeProcessorAdapter(cbp, la);
        // The attachment holds the adapter strongly, so the adapter stays reachable as long as the
        // attachment until onDestroy clears its items.
        la.addReference(result);
        return result;
    }

    /**
     * Binds to the class loader of the given listener.
     *
     * @see #bind(ClassEventListener, ClassLoader)
     */
    public static ClassEventListener bind(ClassEventListener cel) {
        return bind(cel, cel.getClass().getClassLoader());
    }

    public static ClassEventListener bind(ClassEventListener cel, ClassLoader cl) {
        LoaderAttachment la = getAttachment(cl);
        ClassEventListener result = new DestructibleClassEventListenerAdapter(cel, la);
        la.addReference(result);
        return result;
    }

    private static LoaderAttachment getAttachment(ClassLoader cl) {
        // Locks the synchronized map's own monitor so that lookup and insert form one step and two
        // threads cannot both create an attachment for the same loader.
        synchronized (attachments) {
            WeakReference<LoaderAttachment> ref = attachments.get(cl);
            // A cleared weak reference counts as missing, and a new attachment is then made and
            // registered.
            LoaderAttachment la = ref == null ? null : ref.get();
            if(la == null) {
                la = attach(cl);
                // The listener is registered through WeakUtil.weak, so this registration does not
                // by itself keep the attachment reachable; the holder class field or the failed
                // set does that.
                IntegrationFactory.getInstance().addClassLoaderDestructionListener(cl, WeakUtil.weak(la));
                attachments.put(cl, new WeakReference<LoaderAttachment>(la));
            }
            return la;
        }
    }

    private static LoaderAttachment attach(ClassLoader cl) {
        try {
            return attachWithClass(cl);
        } catch(Throwable t) {
            LoggerFactory.getLogger("Util").info("Failed to create class loader attachment");
            LoggerFactory.getLogger("Util").error(t);
            LoaderAttachment la = new LoaderAttachment();
            failedAttachements.add(la);
            return la;
        }
    }

    private static LoaderAttachment attachWithClass(ClassLoader cl) throws Exception {
        if(defineMethod == null) {
            throw new IllegalStateException("defineMethod is null");
        }
        Class<?> c = createHolderClass(cl);
        Field f = c.getDeclaredField("__object");
        f.setAccessible(true);
        LoaderAttachment la = new LoaderAttachment();
        // The static field is set with a null instance; from here on the attachment is reachable
        // from the generated class and so from its loader.
        f.set(null, la);
        return la;
    }

    private static final Method defineMethod = getDefineMethod();

    /**
     * Opens the protected five-argument ClassLoader.defineClass with setAccessible; any failure
     * leaves the field null, which makes attachWithClass throw.
     */
    private static Method getDefineMethod() {
        try {
            Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            m.setAccessible(true);
            return m;
        } catch(Exception e) {
            return null;
        }
    }

    private static Class<?> defineClass(ClassLoader cl, String name, byte[] bytes) throws Exception {
        // Defines the whole array, from offset 0 to its length, with a null protection domain.
        return (Class<?>) defineMethod.invoke(cl, new Object[] {name, bytes, 0, bytes.length, null});
    }

    private static Class<?> createHolderClass(ClassLoader cl) throws Exception {
        final ClassPool cp = new ClassPool();
        // The pool sees only the target loader's classes and Object, which the generated class
        // extends.
        cp.appendClassPath(new RestrictedLoaderClassPath(cl));
        cp.appendClassPath(new RestrictedClassClassPath(Object.class));
        // The suffix is the loader's identity hash in hex; for example, a hash of 255 gives the
        // name ending "StrongReference$$$ff".
        String name = "org.zeroturnaround.javarebel.ref.StrongReference$$$" + Integer.toHexString(System.identityHashCode(cl));
        CtClass ctClass = cp.makeClass(name);
        ctClass.addField(CtField.make("public static Object __object;", ctClass));
        byte[] bytes = ctClass.toBytecode();
        return defineClass(cl, name, bytes);
    }

    private static class LoaderAttachment implements ClassLoaderDestructionListener {

        final List<Object> items = Collections.synchronizedList(new ArrayList<Object>(1));
        /**
         * Volatile so that a destruction marked on one thread is seen by adapters called on other
         * threads.
         */
        volatile boolean destroyed = false;

        public void addReference(Object o) {
            this.items.add(o);
        }

        public void onDestroy(ClassLoader cl) {
            // Sets the flag before clearing, so adapters stop forwarding; removing this attachment
            // from the failed set drops that strong reference to it.
            destroyed = true;
            items.clear();
            failedAttachements.remove(this);
        }

    }

    private static class DestructibleClassBytecodeProcessorAdapter implements ClassBytecodeProcessor {

        private final ClassBytecodeProcessor cbp;
        private final LoaderAttachment la;
        private final String identity;

        public DestructibleClassBytecodeProcessorAdapter(ClassBytecodeProcessor cbp, LoaderAttachment la) {
            this.cbp = cbp;
            this.la = la;
            this.identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(cbp) + "]";
        }

        public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
            // After destruction, the adapter unregisters itself and returns the bytecode
            // unchanged, so the class still loads without modification.
            if(la.destroyed) {
                IntegrationFactory.getInstance().removeIntegrationProcessor(this);
                return bytecode;
            } else {
                return cbp.process(cl, classname, bytecode);
            }
        }

        public String toString() {
            return this.identity;
        }

    }

    private static class DestructibleClassEventListenerAdapter implements ClassEventListener {

        private final ClassEventListener cel;
        private final LoaderAttachment la;
        private final int priority;
        private final String identity;

        public DestructibleClassEventListenerAdapter(ClassEventListener cel, LoaderAttachment la) {
            this.cel = cel;
            this.la = la;
            // The priority is read once here and not asked of the wrapped listener again.
            this.priority = cel.priority();
            this.identity = MiscUtil.identityToString(this) + "[" + MiscUtil.dumpToString(cel) + "]";
        }

        public void onClassEvent(int eventType, Class<?> klass) {
            // Once destroyed, this event is dropped and the adapter unregisters itself instead of
            // forwarding.
            if(la.destroyed) {
                ReloaderFactory.getInstance().removeClassReloadListener(this);
            } else {
                cel.onClassEvent(eventType, klass);
            }
        }

        public int priority() {
            return this.priority;
        }

        public String toString() {
            return this.identity;
        }

    }

}
