// Part of the server stand-in (stubs/server) for the app's own server: its side of the Security Guard
// stand-in (decrypting and checking signatures).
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
 * The stand-in is looked up by reflection so that the server compiles and runs without it; where
 * its helpers cannot run, Contract (below) does the same work by the agreed scheme.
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
            Method[] methods;
            try {
                methods = cls.getMethods();
            } catch (Throwable e) {
                // its signatures name Android classes that a plain JVM lacks
                continue;
            }
            for (Method m : methods) {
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

    /**
     * Decrypts a value the app encrypted with staticSafeEncrypt. Returns null when no helper is
     * present or every key fails.
     */
    public String decrypt(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        boolean ran = false;
        for (Method m : decrypters) {
            for (String key : appKeys) {
                try {
                    Object r = m.invoke(null, args(m.getParameterTypes(), 16, key, data));
                    ran = true;
                    if (r != null) {
                        return (String) r;
                    }
                } catch (Throwable ignored) {
                    // try the next key or helper
                }
            }
        }
        if (!ran) {
            for (String key : appKeys) {
                String r = Contract.decrypt(key, data);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Returns TRUE or FALSE when a helper could check the signature, null when none is present.
     */
    public Boolean verify(String input, String signature) {
        if (signature == null) {
            return Boolean.FALSE;
        }
        boolean ran = false;
        for (Method m : verifiers) {
            for (String key : appKeys) {
                try {
                    Class<?>[] p = m.getParameterTypes();
                    Object r = p.length == 3 ? m.invoke(null, key, input, signature) : m.invoke(null, input, signature);
                    ran = true;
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
                    ran = true;
                    if (signature.equals(r)) {
                        return Boolean.TRUE;
                    }
                } catch (Throwable ignored) {
                    // try the next key or helper
                }
            }
        }
        if (!ran) {
            for (String key : appKeys) {
                if (signature.equals(Contract.sign(key, input))) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The scheme agreed with the stand-in (stubs/java/.../StaticDataEncryptComponent and
     * SecureSignatureComponent), used when its helpers cannot run here: they are absent from the
     * class path, or need Android classes (android.util.Base64) that a plain JVM lacks.
     * Encryption: Base64 (no wrap) of IV + AES-128/CBC/PKCS5 ciphertext, key = the first 16 bytes
     * of SHA-256(appKey), IV = the first 16 bytes of HMAC-SHA256(key, plain text). Signature:
     * lower-case hex HMAC-SHA256 keyed by the appKey over the sorted "k=v" string.
     */
    static class Contract {
        static String decrypt(String appKey, String encrypted) {
            try {
                byte[] in = java.util.Base64.getDecoder().decode(encrypted.trim());
                if (in.length <= 16) {
                    return null;
                }
                byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256")
                        .digest(appKey.getBytes(java.nio.charset.StandardCharsets.UTF_8)), 16);
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                        new javax.crypto.spec.IvParameterSpec(in, 0, 16));
                byte[] plain = cipher.doFinal(in, 16, in.length - 16);
                // The IV is HMAC-SHA256(key, plain text): a wrong key that happens to unpad fails here.
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
                mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
                byte[] iv = java.util.Arrays.copyOf(mac.doFinal(plain), 16);
                if (!java.util.Arrays.equals(iv, java.util.Arrays.copyOf(in, 16))) {
                    return null;
                }
                return new String(plain, java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        static String sign(String appKey, String input) {
            try {
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
                mac.init(new javax.crypto.spec.SecretKeySpec(appKey.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
                StringBuilder hex = new StringBuilder();
                for (byte b : mac.doFinal(input.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (Exception e) {
                return null;
            }
        }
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
