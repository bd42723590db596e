/*
 * Static helpers that talk to an object storage service over HttpURLConnection: download an object
 * to a file or to a ByteBuffer, upload a file with PUT, probe an object with HEAD, delete keys in
 * batches with a POST of XML, and list keys page by page. When openService is true, each transfer
 * URL is endPoint + objectName and the request is signed: a string to sign is built from the verb,
 * Content-MD5, Content-Type, a GMT date and the resource "/bucket/...", then getGmtDate and
 * buildAuthorization supply the Date and Authorization headers. When openService is false,
 * objectName is used as the complete URL and no headers are signed. Each call opens its own
 * connection, so calls share no state except the process-wide system property set before uploads
 * and deletes. A ProgressListener can watch a transfer and stop it.
 */
package com.lorsalix.uslink.api;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.lorsalix.uslink.util.bytes.Md5Digest;
import com.lorsalix.uslink.util.bytes.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no fields of its own; every public method is static and stands alone, and each one opens
 * and uses exactly one connection per request.
 */
public class OssClient {
    /**
     * Result of downloadFile, uploadFile and existObject: key is the objectName the caller passed
     * in, and etag is the ETag response header, or null when the response has none.
     */
    public static class ObjectInfo {
        public String key  = null;
        public String etag = null;
    }

    /**
     * Callers implement this to follow a transfer chunk by chunk and to cancel it by returning
     * false from onProgress.
     */
    public static abstract class ProgressListener {
        /**
         * 在上传或下载过程中会被多次调用，用以报告进度信息
         *
         * @return 返回值为true继续上传或下载，为false终止上传或下载
         */
        public abstract boolean onProgress( long transferred, long total );
        /**
         * Only downloadFile calls this: it passes 1 for a malformed URL and 2 for any I/O failure,
         * just before throwing.
         */
        public abstract void    onStateChanged( int state );
    }

    // 下载文件
    public static ObjectInfo downloadFile( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, String objectName, String localFilePath, ProgressListener listener ) throws NetworkErrorException, InterruptedException, IOException {
        // Both null checks run before any network or file work, so bad arguments fail fast without
        // a connection.
        if( objectName == null ) throw new NullPointerException( "Config.downloadFile: url is null" );
        if( localFilePath == null ) throw new NullPointerException( "Config.downloadFile: file name is null" );

        InputStream inputStream = null;
        FileOutputStream outData = null;
        HttpURLConnection conn;

        try {
            // With openService false, endPoint, bucketName and the credentials are ignored, and
            // objectName must be a full URL.
            URL url = new URL( (openService) ? endPoint + objectName : objectName );
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "GET" );
            // 5 s to connect, then up to 15 s of silence allowed on each read.
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 15000 );

            if( openService ) {
                String GMTDate = getGmtDate();
                String canonicalizedOSSHeaders = "";
                String canonicalizedResource = "/" + bucketName + "/";
                // String to sign: verb, empty Content-MD5, empty Content-Type, date, no x-
                // headers, then the resource. For bucket "b" and object "x/y.bin" the last line is
                // "/b/x/y.bin".
                String content = "GET" + '\n' + '\n' + '\n' + GMTDate + '\n' + canonicalizedOSSHeaders + canonicalizedResource + objectName;

                String Signature = buildAuthorization( accessId, accessSecret, content );
                // The Date header must carry the same string that was signed, so one GMTDate value
                // feeds both.
                conn.setRequestProperty( "Date", GMTDate );
                conn.setRequestProperty( "Authorization", Signature );
            }

            conn.connect();

            // HttpURLConnection throws here on an error status, and a 404 gives
            // FileNotFoundException, which the catch below passes through unchanged.
            inputStream = conn.getInputStream();
            File outFile = new File(localFilePath);
            // The local file is created or truncated only after a response stream exists, so a
            // failed connect leaves any existing file untouched.
            outData = new FileOutputStream(outFile);
            int size = 0;
            int len = 0;
            int read;
            // getContentLength returns -1 when the server sends no length, so the listener may see
            // -1 as the total.
            size = conn.getContentLength();

            // Data moves in chunks of up to 100 KiB, and onProgress runs once per chunk with the
            // running byte count.
            byte[] buf = new byte[102400]; // 100K
            while( (read = inputStream.read( buf, 0, buf.length )) != -1 ) {
                outData.write( buf, 0, read );
                len += read;

                // InterruptedException is not an IOException, so it skips the catch blocks;
                // finally still closes both streams, and the bytes written so far remain in the
                // file.
                if( listener != null && !listener.onProgress( len, size ) ) {
                    throw new InterruptedException( "Config.downloadFile: downloading is interrupted" );
                }
            }

            outData.flush();

            ObjectInfo info = new ObjectInfo();
            info.key  = objectName;
            info.etag = conn.getHeaderField( "ETag" );

            return info;
        } catch( MalformedURLException e ) {
            // Code 1 marks a URL that could not be parsed.
            if( listener != null ) listener.onStateChanged( 1 );
            throw new InvalidParameterException( "Config.downloadFile: bad url format" );
        } catch( IOException e ) {
            if( listener != null ) listener.onStateChanged( 2 );

            // A FileNotFoundException can come from a 404 on getInputStream or from a local path
            // that cannot be opened for writing; both reach the caller as they are.
            if( e instanceof FileNotFoundException ) {
                throw e;
            }

            // A null stream means the failure happened before the response body was reached, which
            // is reported as a network error; otherwise the transfer broke midway.
            if( inputStream == null ) {
                throw new NetworkErrorException( "Config.downloadFile: can not connect to url:" + objectName );
            } else {
                throw new IOException( "Config.downloadFile: error occurred while downloading" );
            }
        } finally {
            if( inputStream != null ) inputStream.close();
            if( outData != null ) outData.close();
        }
    }

    // 以字节缓存形式下载
    public static ByteBuffer downloadBuffer( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, String objectName, ProgressListener listener ) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException {
        if( objectName == null ) throw new NullPointerException( "Config.downloadBuffer: url is null" );

        InputStream inputStream = null;
        ByteBuffer resultDef;
        ByteBuffer result;

        try {
            // Same URL rule as downloadFile: endPoint is prefixed only when the request is signed.
            URL url = new URL( (openService) ? endPoint + objectName : objectName );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "GET" );
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 15000 );

            if( openService ) {
                String GMTDate = getGmtDate();
                String canonicalizedOSSHeaders = "";
                String canonicalizedResource = "/" + bucketName + "/";
                String content = "GET" + '\n' + '\n' + '\n' + GMTDate + '\n' + canonicalizedOSSHeaders + canonicalizedResource + objectName;

                String Signature = buildAuthorization( accessId, accessSecret, content );
                conn.setRequestProperty( "Date", GMTDate );
                conn.setRequestProperty( "Authorization", Signature );
            }

            conn.connect();
            inputStream = conn.getInputStream();

            // Starts at 256 KiB and doubles when needed, so the whole body is held in memory.
            int maxAllocateSize = 1024 * 256;
            resultDef = ByteBuffer.allocate( maxAllocateSize );

            byte[] buf = new byte[102400]; // 100K
            int len = 0;
            int read;
            while( (read = inputStream.read( buf, 0, buf.length )) != -1 ) {
                // len already includes this chunk, so the test asks whether the buffer can hold
                // it.
                len += read;
                // grow the buffer when the received data no longer fits
                if( len > maxAllocateSize ) {
                    // One doubling is always enough: each read is at most 102400 bytes and the
                    // capacity is at least 262144, so 2 × capacity ≥ capacity + read ≥ len.
                    maxAllocateSize *= 2;
                    ByteBuffer tmp = ByteBuffer.allocate( maxAllocateSize );
                    // Copies the len - read bytes already stored. With three 100 KiB reads, len
                    // reaches 307200 > 262144, the capacity becomes 524288 and the first 204800
                    // bytes are moved, leaving tmp's position right after them so the next put
                    // appends.
                    tmp.put( resultDef.array(), 0, len - read );
                    resultDef = tmp;
                }

                resultDef.put( buf, 0, read );

                // The total passed is the current buffer capacity, not the response length, so the
                // reported fraction is measured against that capacity.
                if( listener != null && !listener.onProgress( len, maxAllocateSize ) )
                    throw new InterruptedException( "Config.downloadBuffer: downloading is interrupted" );
            }

            // Trims the data to exactly len bytes; an empty response gives a zero-capacity buffer.
            result = ByteBuffer.allocate( len );
            result.put( resultDef.array(), 0, len );

        } catch( MalformedURLException e ) {
            // Unlike downloadFile, no listener state change is reported on failure here.
            throw new InvalidParameterException( "Config.downloadBuffer: bad url format" );
        } catch( IOException e ) {
            if( inputStream == null ) {
                throw new NetworkErrorException( "Config.downloadBuffer: can not connect to url:" + objectName );
            } else {
                throw new IOException( "Config.downloadBuffer: error occurred while downloading" );
            }
        } finally {
            if( inputStream != null ) inputStream.close();
        }

        // After the put, the position is at len; rewinding lets the caller read from 0 up to the
        // limit len.
        result.rewind();
        return result;
    }

    // 上传文件
    public static ObjectInfo uploadFile( String endpoint, String bucketName, String accessId, String accessSecret, boolean openService, String objectName, String objectFile, ProgressListener listener ) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException {
        if( objectName == null ) throw new NullPointerException( "OSS.uploadFile: url is null" );
        if( objectFile == null ) throw new NullPointerException( "OSS.uploadFile: file name is null" );

        OutputStream outputStream = null;
        FileInputStream fis = null;

        try {
            File file = new File( objectFile );
            // The local file is opened before any connection, so a missing file fails at once
            // through the FileNotFoundException branch below.
            fis = new FileInputStream( file );

            URL url = new URL( (openService) ? endpoint + objectName : objectName );
            // allow restricted headers such as Content-Length to be set
            System.setProperty( "sun.net.http.allowRestrictedHeaders", "true" );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "PUT" );
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 15000 );
            // setDoOutput is what lets the request carry a body.
            conn.setDoOutput( true );
            conn.setRequestProperty("Content-Type", "application/octet-stream" );
            // Content-Length uses the full long length, while the streaming mode just below takes
            // it cast to int.
            conn.setRequestProperty( "Content-Length", String.valueOf( file.length() ) );
            // the body goes out as it is written, not buffered whole before sending
            conn.setFixedLengthStreamingMode( (int) file.length() );

            if( openService ) {
                String GMTDate = getGmtDate();
                String canonicalizedOSSHeaders = "";
                String canonicalizedResource = "/" + bucketName + "/";
                // Content-Type is part of the signed string, so it must match the header set above
                // exactly, or the server rejects the signature.
                String content = "PUT" + '\n' + '\n' + "application/octet-stream" + '\n' + GMTDate + '\n' + canonicalizedOSSHeaders + canonicalizedResource + objectName;

                String Signature = buildAuthorization( accessId, accessSecret, content );
                conn.setRequestProperty( "Date", GMTDate );
                conn.setRequestProperty( "Authorization", Signature );
            }

            // getOutputStream opens the connection and sends the signed headers; no explicit
            // connect call is needed.
            outputStream = conn.getOutputStream();

            long totalBytes = file.length();
            int length = 0;
            byte[] buffer = new byte[102400]; // 100K
            int len;
            while( (len = fis.read( buffer, 0, buffer.length )) != -1 ) {
                outputStream.write( buffer, 0, len );
                length += len;

                // The total here is the file length, so the listener sees a real fraction from 0
                // up to file.length().
                if( listener != null && !listener.onProgress( length, totalBytes ) )
                    throw new InterruptedException( "OSS.uploadFile: uploading is interrupted" );
            }

            outputStream.flush();

            // Only 200 counts as success here, while existObject and deleteBatch accept any 2xx
            // code.
            if( conn.getResponseCode() != 200 ) {
                try {
                    // getErrorStream can return null; the resulting exception is swallowed by the
                    // catch-all, so the error body is logged only when it can be read.
                    BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getErrorStream() ) );
                    StringBuffer buf = new StringBuffer();
                    String strRead;
                    while( (strRead = reader.readLine()) != null ) {
                        buf.append( strRead );
                    }
                    reader.close();
                    Log.e( "OSSException", "code:" + conn.getResponseCode() + " " + "error: " + buf.toString() );
                } catch( Throwable e ) {
                    // the error body is only logged, failures while reading it are ignored
                }
                // NetworkErrorException is not an IOException, so it passes the catch blocks below
                // unchanged.
                throw new NetworkErrorException( "OSS.uploadFile: uploading failed" );
            }

            ObjectInfo info = new ObjectInfo();
            info.key  = objectName;
            info.etag = conn.getHeaderField( "ETag" );

            return info;

        } catch( FileNotFoundException e ) {
            // This catch must come before the IOException catch because FileNotFoundException is
            // its subclass.
            throw new FileNotFoundException( "OSS.uploadFile: file does not exist" );
        } catch( MalformedURLException e ) {
            throw new InvalidParameterException( "OSS.uploadFile: bad url format" );
        } catch( IOException e ) {
            // A null output stream means the connection or the signed headers failed before any
            // body byte was sent.
            if( outputStream == null ) {
                throw new NetworkErrorException( "OSS.uploadFile: can not connect to url:" + objectName );
            } else {
                throw new IOException( "OSS.uploadFile: error occurred while uploading" );
            }

        } finally {
            // The output stream is closed before the file stream; finally runs on success, on
            // cancellation and on every error path.
            if( outputStream != null ) outputStream.close();
            if( fis != null ) fis.close();
        }
    }

    // 探测OSS上对象状态
    // notExist: return null
    // access denied or other failure: throw IOException
    public static ObjectInfo existObject( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, String objectName ) throws NetworkErrorException, InterruptedException, IOException {
        if( objectName == null ) throw new NullPointerException( "Config.existObject: url is null" );

        try {
            HttpURLConnection conn;

            URL url = new URL( (openService) ? endPoint + objectName : objectName );
            conn = (HttpURLConnection) url.openConnection();
            // HEAD returns only the headers, so the ETag is read without transferring the object;
            // reads time out after 5 s.
            conn.setRequestMethod( "HEAD" );
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 5000 );

            if( openService ) {
                String GMTDate = getGmtDate();
                String canonicalizedOSSHeaders = "";
                String canonicalizedResource = "/" + bucketName + "/";
                String content = "HEAD" + '\n' + '\n' + '\n' + GMTDate + '\n' + canonicalizedOSSHeaders + canonicalizedResource + objectName;

                String Signature = buildAuthorization( accessId, accessSecret, content );
                conn.setRequestProperty( "Date", GMTDate );
                conn.setRequestProperty( "Authorization", Signature );
            }

            conn.connect();
            int rst = conn.getResponseCode();

            // 404 is the one status that means the object does not exist; it is checked before the
            // 2xx test so it is not treated as an error.
            if( rst == 404 ) {
                return null;
            }

            if( rst / 100 != 2 ) {
                // This IOException is caught at once by the handler below and replaced, so the
                // caller sees the generic message, not "Access deny!".
                throw new IOException( "Config.existObject: Access deny!" );
            }

            ObjectInfo info = new ObjectInfo();
            info.key  = objectName;
            info.etag = conn.getHeaderField( "ETag" );

            return info;

        } catch( MalformedURLException e ) {
            throw new InvalidParameterException( "Config.existObject: bad url format" );
        } catch( IOException e ) {
            if( e instanceof FileNotFoundException ) {
                throw e;
            }
            throw new IOException( "Config.existObject: error occurred while downloading" );
        }
    }

    // 删除数组中的对象，每次请求最多1000个
    public static void deleteObjects( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, ArrayList< String > objectList ) throws NetworkErrorException, IOException {
        // Each delete request names at most this many keys.
        final int MAX_OBJECTS_PRE_QUERY = 1000;

        // An empty list returns without any request; a null list throws NullPointerException here.
        int size = objectList.size();
        if( size == 0 )
            return;

        int n = 0;
        while( n < size ) {
            int start = n;
            // For 2500 keys the batches are [0,1000), [1000,2000) and [2000,2500); end is clamped
            // to size for the last one.
            int end   = n + MAX_OBJECTS_PRE_QUERY;
            end = ( size < end ) ? size : end;
            // The sublist is copied so each batch is independent of objectList. Batches run in
            // order, and a failure stops the remaining ones while earlier batches stay deleted.
            deleteBatch( endPoint, bucketName, accessId, accessSecret, openService, new ArrayList<>( objectList.subList( start, end ) ) );

            n += MAX_OBJECTS_PRE_QUERY;
        }
    }

    private static void deleteBatch( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, ArrayList< String > objectList ) throws NetworkErrorException, IOException {
        OutputStream outputStream = null;

        try {
            // Here the endpoint alone names the bucket, and "?delete" selects the multi-delete
            // operation whatever openService is.
            URL url = new URL( endPoint + "?delete" );
            // allow restricted headers such as Content-Length to be set
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "POST" );
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 5000 );
            conn.setDoOutput( true );

            byte[] xmlBody = buildDeleteXml( objectList );
            // The Base64 digest of the exact body bytes is sent as Content-MD5 and is also part of
            // the signed string, so the body must not change after this line.
            String md5 = Base64.encodeToString( Md5Digest.digest( xmlBody ), Base64.NO_WRAP );

            conn.setFixedLengthStreamingMode( xmlBody.length );
            conn.setRequestProperty( "Content-MD5", md5 );
            conn.setRequestProperty("Content-Type", "application/octet-stream" );
            conn.setRequestProperty( "Content-Length", String.valueOf( xmlBody.length ) );

            if( openService ) {
                String GMTDate = getGmtDate();
                String canonicalizedOSSHeaders = "";
                // The ?delete subresource is part of the signed resource, and no object key is
                // appended.
                String canonicalizedResource = "/" + bucketName + "/?delete";
                String content = "POST" + '\n' + md5 + '\n'+ "application/octet-stream" + '\n' + GMTDate + '\n' + canonicalizedOSSHeaders + canonicalizedResource;

                String Signature = buildAuthorization( accessId, accessSecret, content );
                conn.setRequestProperty( "Date", GMTDate );
                conn.setRequestProperty( "Authorization", Signature );
            }

            conn.connect();

            outputStream = conn.getOutputStream();
            // An explicit null check, so that case takes the network-error branch below like a
            // failed connect.
            if( outputStream == null ) throw new IOException();
            outputStream.write( xmlBody, 0, xmlBody.length );
            outputStream.flush();

            int rspCode = conn.getResponseCode();
            // Any non-2xx code is a failure; the response body is not read, so no result is
            // checked for each key.
            if( rspCode / 100 != 2 ) throw new IOException();

        } catch( MalformedURLException e ) {
            throw new InvalidParameterException( "Config.deleteObjects: bad url format" );
        } catch( IOException e ) {
            if( outputStream == null ) {
                throw new NetworkErrorException( "Config.deleteObjects: can not connect to url:" );
            } else {
                throw new IOException( "Config.deleteObjects: error occurred while downloading" );
            }
        } finally {
            if( outputStream != null ) outputStream.close();
        }
    }

    // 构建XML内容如下
    //	 <?xml version="1.0" encoding="UTF-8"?>
    //	 <Delete>
    //	 	<Quiet>true</Quiet>
    //	 	<Object>
    // 			<Key>path/to/object1</Key>
    // 		</Object>
    //		<Object>
    // 			<Key>path/to/object2</Key>
    //	 	</Object>
    //	 </Delete>
    private static byte[] buildDeleteXml( ArrayList< String > objectList ) {
        // The XML is built in memory because its length and digest are needed before any byte is
        // sent.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XmlSerializer serializer;

        try {
            serializer = Xml.newSerializer();
            serializer.setOutput( stream, "UTF-8" );
            // Writes the XML declaration with UTF-8 encoding and standalone="yes".
            serializer.startDocument( "UTF-8", true );
            serializer.startTag( null, "Delete" );

            // Quiet set to true asks the server to report only the keys it failed to delete.
            serializer.startTag( null, "Quiet" );
            serializer.text( "true" );
            serializer.endTag( null, "Quiet" );

            // Each key becomes an Object/Key pair, and the serializer escapes characters such as &
            // and < in the text.
            for( String i : objectList ) {
                serializer.startTag( null, "Object" );
                    serializer.startTag( null, "Key" );
                    serializer.text( i );
                    serializer.endTag( null, "Key" );
                serializer.endTag( null, "Object" );
            }

            serializer.endTag( null, "Delete" );
            serializer.flush();
            stream.flush();

        } catch( IOException e ) {}

        // Returns the bytes written so far; an IOException during serialization is ignored, so the
        // result may be incomplete.
        return stream.toByteArray();
    }

    /**
     * path is the query part appended to endPoint. Pages are fetched until a response has no
     * NextMarker, and the keys from all pages are merged into one sorted set without duplicates.
     */
    public static TreeSet< String > listObjects( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, String path, boolean recursive ) throws NetworkErrorException, IOException {
        TreeSet< String >       resultSet  = new TreeSet<>();
        // listPage writes the next marker into this shared holder, and the loop reads it to build
        // the following request.
        AtomicReference< String > nextMarker = new AtomicReference<>( null );
        StringBuilder           sb         = new StringBuilder();

        do {
            sb.setLength( 0 );
            if( !StringUtils.isNullOrEmpty( nextMarker.get() ) ) {
                // Any existing marker is cut off along with everything after it. For
                // "?prefix=a/&marker=old" and next marker "a/k 1", the request becomes
                // "?prefix=a/&marker=a%2Fk+1".
                if( path.contains( "&marker=" ) ) {
                    sb.append( path.substring( 0, path.lastIndexOf( "&marker" ) ) );
                } else {
                    sb.append( path );
                }

                sb.append( "&marker=" ).append( URLEncoder.encode( nextMarker.get(), "UTF-8" ) );
            } else {
                sb.append( path );
            }

            // Cleared before each page, so the loop ends as soon as a page has no NextMarker
            // element or an empty one.
            nextMarker.set( null );
            TreeSet< String > pageList = listPage( endPoint, bucketName, accessId, accessSecret, openService, sb.toString(), nextMarker );
            // A TreeSet keeps the keys sorted and merges any key that appears on two pages.
            resultSet.addAll( pageList );

        } while( !StringUtils.isNullOrEmpty( nextMarker.get() ) );

        return resultSet;
    }

    private static TreeSet< String > listPage( String endPoint, String bucketName, String accessId, String accessSecret, boolean openService, String path, AtomicReference< String > nextMarker ) throws NetworkErrorException, IOException {

        InputStream inputStream = null;
        TreeSet< String > stringList = null;

        try {
            // endPoint + path is used whatever openService is; the signature only adds headers.
            URL url = new URL( endPoint + path );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "GET" );
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 5000 );

            if( openService ) {
                String GMTDate = getGmtDate();
                String canonicalizedOSSHeaders = "";
                String canonicalizedResource = "/" + bucketName + "/";
                // The signed resource is just "/bucket/", without the query parameters of path.
                String content = "GET" + '\n' + '\n' + '\n' + GMTDate + '\n' + canonicalizedOSSHeaders + canonicalizedResource;

                String Signature = buildAuthorization( accessId, accessSecret, content );
                conn.setRequestProperty( "Date", GMTDate );
                conn.setRequestProperty( "Authorization", Signature );
            }

            conn.connect();
            // A non-2xx status throws before the stream is taken, so it reaches the caller as
            // NetworkErrorException.
            if( conn.getResponseCode() / 100 != 2 ) throw new IOException();
            inputStream = conn.getInputStream();

            if( inputStream != null ) {
                // Keys are collected from the stream while the connection is open; finally closes
                // the stream afterwards.
                stringList = parseListResult( inputStream, nextMarker );
            }

        } catch( MalformedURLException e ) {
            throw new InvalidParameterException( "Config.downloadFile: bad url format" );
        } catch( IOException e ) {
            if( inputStream == null ) {
                throw new NetworkErrorException( "Config.downloadFile: can not connect to url:" );
            } else {
                throw new IOException( "Config.downloadFile: error occurred while downloading" );
            }
        } finally {
            if( inputStream != null ) inputStream.close();
        }

        // A page whose stream was null gives an empty set, so listObjects never adds null.
        if( stringList != null ) {
            return stringList;
        } else {
            return new TreeSet<>();
        }
    }

    private static TreeSet< String > parseListResult( InputStream stream, AtomicReference< String > nextMarker ) throws IOException {
        TreeSet< String > stringSet = new TreeSet<>();

        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput( stream, "UTF-8" );
            int eventCode = xmlPullParser.getEventType();

            while( eventCode != XmlPullParser.END_DOCUMENT ) {
                if( eventCode != XmlPullParser.START_DOCUMENT ) {
                    if( eventCode == XmlPullParser.START_TAG ) {
                        // Matches any element named Key, ignoring case, anywhere in the document;
                        // nextText consumes the text up to its end tag.
                        if( "Key".equalsIgnoreCase( xmlPullParser.getName() ) ) {
                            stringSet.add( xmlPullParser.nextText() );

                        } else if( "NextMarker".equalsIgnoreCase( xmlPullParser.getName() ) ) {
                            // Sets the marker that listObjects reads after this page; if several
                            // elements appear, the last one wins.
                            nextMarker.set( xmlPullParser.nextText() );
                        }
                    }
                }

                eventCode = xmlPullParser.next();
            }

        } catch( XmlPullParserException e ) {
            // Malformed XML becomes an IOException, which listPage reports with its "error
            // occurred" message because the stream is non-null by then.
            throw new IOException();
        }

        return stringSet;
    }

    private static String getGmtDate() {
        Calendar ca = Calendar.getInstance();
        // Locale.US keeps the day and month names in English whatever the device locale, and a new
        // formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        // The pattern prints the literal "GMT", so the time zone must be GMT as well for the text
        // to be true.
        format.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return format.format( ca.getTime() );
    }

    private static String hmacSha1Base64(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // The secret and the data are both encoded as UTF-8 before the HMAC-SHA1 is computed.
        SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
        mac.init(secret);
        // NO_WRAP keeps the Base64 text on one line, as a header value requires.
        return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    private static String buildAuthorization( String accessId, String accessSecret, String content ) {
        String Signature = "";

        try {
            // The result has the form "OSS <accessId>:<Base64 signature>".
            Signature = "OSS " +
                    accessId + ":" +
                    hmacSha1Base64( content, accessSecret );
        } catch( Exception e ) {
            // On failure the error is only logged and an empty string is returned, so the request
            // still goes out with an empty Authorization header.
            Log.e( "OSSException", "HmacSHA1Encrypt failed!" );
        }

        return Signature;
    }
}
