package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ClassEventListenerUtil {

    /**
     * Similar to {@link WeakUtil#weakCEL(ClassEventListener)} but binds the class
     * event listener to the current context class loader. Note that it is different from "weak CEL"
     * because if the context class loader changes then it will continue to forward events to
     * its previous reference.
     */
    public static ClassEventListener bindContextClassLoader(ClassEventListener target) {
        return bindClassLoader(target, getContextClassLoader());
    }

    /**
     * Similar to {@link WeakUtil#weakCEL(ClassEventListener)} but binds the class event listener to the specified class loader.
     */
    public static ClassEventListener bindClassLoader(ClassEventListener target, ClassLoader cl) {
        // Fall back to a weak listener when there is no loader to bind, or when the thread is one
        // recognised by isOc4jThread and the reflective field could not be obtained.
        if(!canSetTCL() || cl == null) {
            // if the target depends directly on a class loader
            // then it will not be garbage collected despite being weak
            // however generally it does not matter if it's weak
            // because if the class loader gets destroyed then the TCL would too
            // and in that case CEL doesn't eat memory any further
            return WeakUtil.weakCEL(target);
        } else {
            return new BoundClassEventListener(target, cl);
        }
    }

    /**
     * Binds to a class loader and forwards calls onto a target class event listener.
     * If the target class event listener is GCd it will automatically remove itself
     * from the JavaRebel configuration.
     */
    private static class BoundClassEventListener implements ClassEventListener, WeakUtil.RemovableListener {
        private final WeakReference<ClassEventListener> targetRef;
        private final WeakReference<ClassLoader> classLoderRef;
        private final String identity;
        private final int priority;

        public BoundClassEventListener(ClassEventListener target, ClassLoader cl) {
            // The target is held only weakly. Once it is collected, onClassEvent finds null and
            // unregisters this listener.
            this.targetRef = new WeakUtil.WeakListenerReference<ClassEventListener>(this, target);
            this.classLoderRef = new WeakReference<ClassLoader>(cl);
            // Priority is captured up front so it can still be returned after the target has been
            // collected.
            this.priority = target.priority();
            // Computed once so that toString never touches the weakly held target or loader.
            this.identity = MiscUtil.identityToString(this) +
                            "(" + MiscUtil.identityToString(cl) + ")[" +
                            MiscUtil.dumpToString(target) + "]";
        }

        private ClassLoader getClassLoader() {
            return this.classLoderRef.get();
        }

        private ClassEventListener getTarget() {
            return this.targetRef.get();
        }

        @Override
        public void onClassEvent(int eventType, Class<?> klass) {
            ClassEventListener target = getTarget();
            if(target == null) {
                remove();
                return;
            } else {
                ClassLoader cl = getClassLoader();
                boolean hasCl = cl != null;
                // Swap the context class loader only while the bound loader is still alive. The
                // finally block restores the previous loader even if the target throws.
                ClassLoader old = hasCl ? ClassEventListenerUtil.setContextClassLoader(cl) : null;
                try {
                    target.onClassEvent(eventType, klass);
                } finally {
                    if(hasCl) {
                        ClassEventListenerUtil.setContextClassLoader(old);
                    }
                }
            }
        }

        @Override
        public int priority() {
            return this.priority;
        }

        public String toString() {
            return this.identity;
        }

        public void remove() {
            ReloaderFactory.getInstance().removeClassReloadListener(this);
        }

    }

    private static ClassLoader getContextClassLoader() {
        return MiscUtil.getContextClassLoader();
    }

    private static ClassLoader setContextClassLoader(ClassLoader cl) {
        // For threads recognised by isOc4jThread, the Thread field is read and written directly
        // instead of going through MiscUtil.
        if(!isOc4jThread()) {
            return MiscUtil.setContextClassLoader(cl);
        } else {
            ClassLoader old = reflGetContextClassLoader();
            reflSetContextClassLoader(cl);
            return old;
        }
    }

    /**
     * Null when the field cannot be found or made accessible. canSetTCL then reports false on the
     * recognised threads.
     */
    private static final Field contextClassLoaderField = getContextClassLoaderField();

    private static final Field getContextClassLoaderField() {
        // Wrapped in doPrivileged so that setAccessible runs with this class's permissions when a
        // security manager is installed.
        return AccessController.doPrivileged(new PrivilegedAction<Field>() {
            public Field run() {
                try {
                    Field f = Thread.class.getDeclaredField("contextClassLoader");
                    f.setAccessible(true);
                    return f;
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }

    private static ClassLoader reflGetContextClassLoader() {
        try {
            return (ClassLoader) contextClassLoaderField.get(Thread.currentThread());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void reflSetContextClassLoader(ClassLoader cl) {
        try {
            contextClassLoaderField.set(Thread.currentThread(), cl);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean canSetTCL() {
        // Always true on other threads. On recognised threads it is true only if the reflective
        // field was obtained.
        return !isOc4jThread() || contextClassLoaderField != null;
    }

    private static boolean isOc4jThread() {
        // Compares the exact runtime class name, so subclasses of that thread class do not match.
        return "com.evermind.server.ApplicationServerThread".equals(Thread.currentThread().getClass().getName());
    }

}
