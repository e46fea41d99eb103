package com.garmin.obn.client.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

import com.garmin.obn.client.sys.Logger;

/**
 * Wraps an HttpConnection whose response body arrives packed in an M3G file. The input stream
 * methods unpack the body; everything else is passed straight to the wrapped connection.
 */
public final class M3gHttpConnection implements HttpConnection {

    /**
     * Rejecting null here means every later call can use the connection without a check.
     */
    public M3gHttpConnection(HttpConnection httpConnection) throws IOException {
        this.connection = httpConnection;
        if (this.connection == null) {
            throw new IOException("underlying httpConnection is null");
        }
        
        // tell the server we support this encoding
        this.connection.setRequestProperty("compress", "m3g");
    }
    
    /**
     * returns URL of connection
     */
    public final String getURL() {
        return  this.connection.getURL();
    }
    
    /**
     * returns protocol of connection
     */
    public final String getProtocol() {
        return this.connection.getProtocol();
    }
    

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getHost()
     */
    public final String getHost() {
        return this.connection.getHost();
    }

    /**
     * returns file of connection
     */
    public final String getFile() {
        return this.connection.getFile();
    }

    /**
     * returns ref part of URL.
     */
    public final String getRef() {
        return this.connection.getRef();
    }

    /**
     * returns query part of URL.
     */
    public final String getQuery() {
        return this.connection.getQuery();
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getPort()
     */
    public final int getPort() {
        return this.connection.getPort();
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getRequestMethod()
     */
    public final String getRequestMethod() {
        return this.connection.getRequestMethod();
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#setRequestMethod(java.lang.String)
     */
    public final void setRequestMethod(String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getRequestProperty(java.lang.String)
     */
    public final String getRequestProperty(String key) {
        return this.connection.getRequestProperty(key);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#setRequestProperty(java.lang.String, java.lang.String)
     */
    public final void setRequestProperty(String key, String value) throws IOException {
        this.connection.setRequestProperty(key, value);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getResponseCode()
     */
    public final int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getResponseMessage()
     */
    public final String getResponseMessage() throws IOException {
        return this.connection.getResponseMessage();
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getExpiration()
     */
    public final long getExpiration() throws IOException {
        return this.connection.getExpiration();
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getDate()
     */
    public final long getDate() throws IOException {
        return this.connection.getDate();
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getLastModified()
     */
    public final long getLastModified() throws IOException {
        return this.connection.getLastModified();
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getHeaderField(java.lang.String)
     */
    public final String getHeaderField(String name) throws IOException {
        return this.connection.getHeaderField(name);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getHeaderFieldInt(java.lang.String, int)
     */
    public final int getHeaderFieldInt(String name, int def) throws IOException {
        return this.connection.getHeaderFieldInt(name, def);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getHeaderFieldDate(java.lang.String, long)
     */
    public final long getHeaderFieldDate(String name, long def) throws IOException {
        return this.connection.getHeaderFieldDate(name, def);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getHeaderField(int)
     */
    public final String getHeaderField(int n) throws IOException {
        return this.connection.getHeaderField(n);
    }

    /* (non-Javadoc)
     * @see javax.microedition.io.HttpConnection#getHeaderFieldKey(int)
     */
    public final String getHeaderFieldKey(int n) throws IOException {
        return this.connection.getHeaderFieldKey(n);
    }

    /**
     * returns the type of this connection.
     */
    public final String getType() {
        return this.connection.getType();
    }

    /**
     * returns the transfer encoding of this connection.
     */
    public final String getEncoding() {
        return this.connection.getEncoding();
    }

    /**
     * returns the length of the transfer.
     */
    public final long getLength() {
        // This is the length of the response on the wire, not of the unpacked payload that
        // openInputStream returns.
        return this.connection.getLength();
    }

    /**
     * returns an inputstream from this connection.
     */
    public final InputStream openInputStream() throws IOException {
        // The whole response is read into memory first, because Loader.load needs a complete byte
        // array. The stream returned reads the unpacked payload, not the network.
        InputStream inputStream = this.connection.openInputStream();
        
        {
            // read in bytes from InputStream to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until end of stream (-1). A read that returns 0 bytes just loops again.
            do {
                n = inputStream.read(buf);
                if (n == -1) break;
                bos.write(buf, 0, n);
            } while (true);
            inputStream.close();
            bos.flush();
            bos.close();
            byte[] bytes = bos.toByteArray();
            Object3D[] m3g = null;
            
            // load the m3g object whose user object holds the payload bytes
            try {
                // Decoding starts at offset 0 of the buffered response. Any loader failure,
                // including a body that is not M3G, becomes an IOException carrying the loader's
                // message.
                m3g = Loader.load(bytes, 0);
            } catch (Exception e) {
                throw new IOException("M3G: unable to load bytes: " + e.getMessage()) ;
            }
            // make sure we got exactly one object
            if (m3g.length != 1) {
                throw new IOException("Unexpected number of Object3D's: " + m3g.length);
            }
            
            Object3D theObject = m3g[0];
            // get the UserObject, which should be the Hashtable
            Object userObject = theObject.getUserObject();
            if (userObject == null || !(userObject instanceof Hashtable)) {
                throw new IOException("M3G User object not instanceof Hashtable");
            }
            Hashtable hashtable = (Hashtable) userObject;
            
            // The payload must be a byte[] stored under the Integer key 0; any other type, or a
            // missing entry, is rejected.
            Object dataObject = hashtable.get(new Integer(0));
            if (dataObject == null || !(dataObject instanceof byte[])) {
                throw new IOException("M3G User object not instanceof byte[]: " + dataObject);
            }
            byte[] data = (byte[]) dataObject;
            
            // Logs wire size against payload size. For example, "M3G compression: 400/1000" means
            // 400 received bytes carried a 1000-byte payload.
            Logger.getInstance().info("M3G compression: " + bytes.length + "/" + data.length);
            
            // now use the byte[] in the M3g for the inputstream of the app to use
            inputStream = new ByteArrayInputStream(data);
        }
        return inputStream;
    }
    
    
    /**
     * returns an inputstream from this connection.
     */
    public final DataInputStream openDataInputStream() throws IOException {
        // Built on openInputStream, so it also reads the unpacked payload.
        return new DataInputStream(this.openInputStream());
    }

    /**
     * closes the connection.
     */
    public final void close() throws IOException {
        this.connection.close();
    }

    /**
     * returns an outputstream from this connection.
     */
    public final OutputStream openOutputStream() throws IOException {
        // Output is not packed; request bodies go to the server as written.
        return this.connection.openOutputStream();
    }

    /**
     * returns a dataoutputstream from this connection.
     */
    public final DataOutputStream openDataOutputStream() throws IOException {
        return this.connection.openDataOutputStream();
    }
    
    /**
     * Set once in the constructor and never null afterwards.
     */
    private HttpConnection connection;
}
