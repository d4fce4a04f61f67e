package com.weltezo.stubserver;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The server's side of the Security Guard stand-in (stubs/java/com/taobao/wireless/security/sdk).
 * The app encrypts the phone number, the nickname and the session id with
 * staticSafeEncrypt(16, appKey, value) and signs the sorted parameters with signRequest. This class
 * finds, on the class path, the stand-in's public static helpers under
 * com.taobao.wireless.security.sdk and calls them:
 * - decrypt: a public static String method whose name contains "decrypt", taking
 *   (int mode, String appKey, String data), (String appKey, String data) or (String data);
 * - verify: a public static boolean method whose name contains "verify", taking
 *   (String appKey, String input, String signature) or (String input, String signature);
 *   or, lacking one, a public static String method whose name contains "sign" taking
 *   (String appKey, String input) or (String input), whose result is compared.
 * The stand-in is looked up by reflection so that the server compiles and runs without it.
 */
public class SecurityBridge {
    private static final String PACKAGE = "com.taobao.wireless.security.sdk";
    private static final String[] KNOWN_CLASSES = {
            PACKAGE + ".SecurityGuardManager",
            PACKAGE + ".staticdataencrypt.IStaticDataEncryptComponent",
            PACKAGE + ".securesignature.ISecureSignatureComponent",
    };

    private final List<String> appKeys;
    private final List<Method> decrypters = new ArrayList<>();
    private final List<Method> verifiers = new ArrayList<>();
    private final List<Method> signers = new ArrayList<>();

    public SecurityBridge(List<String> appKeys) {
        this.appKeys = appKeys;
        for (Class<?> cls : findClasses()) {
            for (Method m : cls.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                String name = m.getName().toLowerCase();
                Class<?>[] p = m.getParameterTypes();
                if (name.contains("decrypt") && m.getReturnType() == String.class && stringArgs(p)) {
                    decrypters.add(m);
                } else if (name.contains("verify") && m.getReturnType() == boolean.class && stringArgs(p) && p.length >= 2) {
                    verifiers.add(m);
                } else if (name.contains("sign") && m.getReturnType() == String.class && stringArgs(p) && p.length <= 2) {
                    signers.add(m);
                }
            }
        }
    }

    public String describe() {
        return "decrypt=" + names(decrypters) + " verify=" + names(verifiers) + " sign=" + names(signers);
    }

    public boolean canDecrypt() {
        return !decrypters.isEmpty();
    }

    /**
     * Decrypts a value the app encrypted with staticSafeEncrypt. Returns null when no helper is
     * present or every key fails.
     */
    public String decrypt(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        for (Method m : decrypters) {
            for (String key : appKeys) {
                try {
                    Object r = m.invoke(null, args(m.getParameterTypes(), 16, key, data));
                    if (r != null) {
                        return (String) r;
                    }
                } catch (Throwable ignored) {
                    // try the next key or helper
                }
            }
        }
        return null;
    }

    /**
     * Returns TRUE or FALSE when a helper could check the signature, null when none is present.
     */
    public Boolean verify(String input, String signature) {
        if (verifiers.isEmpty() && signers.isEmpty()) {
            return null;
        }
        if (signature == null) {
            return Boolean.FALSE;
        }
        for (Method m : verifiers) {
            for (String key : appKeys) {
                try {
                    Class<?>[] p = m.getParameterTypes();
                    Object r = p.length == 3 ? m.invoke(null, key, input, signature) : m.invoke(null, input, signature);
                    if (Boolean.TRUE.equals(r)) {
                        return Boolean.TRUE;
                    }
                } catch (Throwable ignored) {
                    // try the next key or helper
                }
            }
        }
        for (Method m : signers) {
            for (String key : appKeys) {
                try {
                    Class<?>[] p = m.getParameterTypes();
                    Object r = p.length == 2 ? m.invoke(null, key, input) : m.invoke(null, input);
                    if (signature.equals(r)) {
                        return Boolean.TRUE;
                    }
                } catch (Throwable ignored) {
                    // try the next key or helper
                }
            }
        }
        return Boolean.FALSE;
    }

    private static Object[] args(Class<?>[] p, int mode, String key, String data) {
        if (p.length == 3) {
            return new Object[]{mode, key, data};
        } else if (p.length == 2) {
            return new Object[]{key, data};
        }
        return new Object[]{data};
    }

    /**
     * (String...) or (int, String, String), up to three parameters.
     */
    private static boolean stringArgs(Class<?>[] p) {
        if (p.length == 0 || p.length > 3) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            boolean ok = p[i] == String.class || (i == 0 && p.length == 3 && p[i] == int.class);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String names(List<Method> methods) {
        List<String> out = new ArrayList<>();
        for (Method m : methods) {
            out.add(m.getDeclaringClass().getSimpleName() + "." + m.getName());
        }
        return out.toString();
    }

    private static Set<Class<?>> findClasses() {
        Set<String> names = new LinkedHashSet<>();
        for (String n : KNOWN_CLASSES) {
            names.add(n);
        }
        String prefix = PACKAGE.replace('.', '/') + "/";
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            File f = new File(entry);
            if (f.isDirectory()) {
                File dir = new File(f, prefix);
                collect(dir, PACKAGE, names);
            } else if (f.isFile() && entry.endsWith(".jar")) {
                try (JarFile jar = new JarFile(f)) {
                    Enumeration<JarEntry> en = jar.entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith(prefix) && n.endsWith(".class")) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                } catch (Exception ignored) {
                    // unreadable jar: skip it
                }
            }
        }
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String n : names) {
            try {
                classes.add(Class.forName(n, false, SecurityBridge.class.getClassLoader()));
            } catch (Throwable ignored) {
                // not on the class path, or needs Android classes
            }
        }
        return classes;
    }

    private static void collect(File dir, String pkg, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
