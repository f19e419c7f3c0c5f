/*
 * Reads every entry of a zip stream into memory once, in the constructor, keyed by entry name, and
 * then serves classes and resources from that map without touching the stream again. findClass
 * turns a class name into an entry path and defines the class from the stored bytes. findResource
 * returns a URL whose own handler streams the same bytes back. Each instance takes a distinct
 * number from a shared static counter and puts it in its URLs, so equal resource names in two
 * loaders still give different URLs.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Creates classes loader which loads entries from stream.
 */
class ZipClassLoader extends ClassLoader {
    /**
     * Shared by all instances and changed only through the synchronized nextCounter, so two
     * loaders built at the same time never get the same id.
     */
    private static int counter = 0;

    private static synchronized int nextCounter() {
        return counter++; //mark each classloader with its id 
                          //which allows to distinguish resources coming from the same classloader
    }

    private final String id;
    /**
     * Maps an entry name such as "a/b/C.class" to its full content; an entry name seen twice keeps
     * only the later bytes.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();


    /**
     * Creates classloader which will load classes from the given stream
     * @param parent Parent classloader
     */
    public ZipClassLoader(InputStream in, ClassLoader parent) {
        super(parent);
        this.id = String.valueOf(nextCounter());
        ZipUtil.iterate(in, new ZipEntryCallback() {
            public void process(InputStream in, ZipEntry ze) throws IOException {
                // Each entry is copied into a byte array here, so the whole archive stays in
                // memory for the life of the loader.
                entries.put(ze.getName(), IOUtils.toByteArray(in));
            }
        });
    }

    @Override
    public Class findClass(String name) throws ClassNotFoundException {
        // Only dots are replaced, so "p.Foo$Bar" looks up "p/Foo$Bar.class".
        byte[] bytes = findResourceBytes(name.replace('.', '/') + ".class");
        if (bytes==null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public URL findResource(final String name) {
        byte[] bytes = findResourceBytes(name);
        if (bytes==null) return null;
        // A URL is built only for an existing entry; otherwise null tells the caller that this
        // loader has no such resource.
        return makeURL(name);
    }
    
    public InputStream findResourceAsStream(final String name) {
        byte[] bytes = findResourceBytes(name);
        // Each call wraps the stored array in a new stream, so several readers can read the same
        // resource independently.
        return bytes==null ? null : new ByteArrayInputStream(bytes);
    }
    
    private byte[] findResourceBytes(final String name) {
        return entries.get(name);
    }
    
    private URL makeURL(final String name) {
        try {
            // For example, id 3 and name "x/y.xml" give "zipcl:3/x/y.xml"; the handler is passed
            // in directly, so the "zipcl" scheme needs no global registration.
            return new URL(null, "zipcl:" + id + "/" + name, new URLStreamHandler() {
                protected URLConnection openConnection(final URL u) throws IOException {
                    return new URLConnection(u) {
                        @Override
                        public void connect() throws IOException {
                        }
                        
                        @Override
                        public InputStream getInputStream() throws IOException {
                            return findResourceAsStream(name);
                        }
                        
                        @Override
                        public int getContentLength() {
                            final byte[] bytes = findResourceBytes(name);
                            // -1 is the URLConnection value for an unknown length.
                            return bytes==null ? -1 : bytes.length;
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            // findResource cannot throw checked exceptions, so the failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
