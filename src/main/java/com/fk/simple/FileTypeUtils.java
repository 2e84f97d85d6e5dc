/*
 * Groups MIME types into four named file categories, resolves a file's MIME type from its name's
 * extension, and reads a media file's playback duration. The category names in FILE_TYPE are read
 * by position in getMimeType(String), so their order must stay picture, video, audio, document to
 * match its branches.
 */
package com.fk.simple;

import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * 文件类型工具类
 */

public class FileTypeUtils {

    public static final String PICTURE = "picture";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String DOCUMENT = "document";

    public static final ArrayList< String > FILE_TYPE = new ArrayList< >( Arrays.asList( PICTURE , VIDEO , AUDIO , DOCUMENT ) );

    public static final ArrayList< String > MIMETYPES_DOCUMENT = new ArrayList< >(
            Arrays.asList( "application/vnd.openxmlformats-officedocument.presentationml.presentation"    // pptx
                          , "application/vnd.openxmlformats-officedocument.wordprocessingml.document"    // docx
                          , "application/vnd.ms-excel"            // xls
                          , "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"            // xlsx
                          , "application/pdf"                    // pdf
                          , "application/msword"                        // doc
                          , "application/kswps"                    // wps
                          , "application/vnd.ms-powerpoint"            // ppt
                          , "text/plain"
                        )
            );

    public static final ArrayList< String > MIMETYPES_IMAGE = new ArrayList< >(
            Arrays.asList( "image/jpeg" , "image/png" , "image/webp" )
    );

    public static final ArrayList< String > MIMETYPES_VIDEO = new ArrayList< >(
            Arrays.asList( "video/mp4"
                          , "video/3gpp"
                          , "video/vnd.mpegurl"
                          , "video/x-m4v"
                          , "video/quicktime"
                          , "video/mpeg" )
    );

    public static final ArrayList< String > MIMETYPES_AUDIO = new ArrayList< >(
            Arrays.asList(
                    "audio/mpeg",
                    "audio/midi",
                    "audio/x-wav",
                    "audio/ogg",
                    "audio/amr",
                    "audio/3gpp",
                    "audio/flac",
                    "audio/mp4a-latm"
                    ,"audio/x-mpegurl"));

    /**
     * Any type other than picture, video or audio falls back to the document list, including null
     * and unknown names; for example "doc" returns MIMETYPES_DOCUMENT. The shared static list
     * itself is returned, so a caller that modifies it changes the result of every later call.
     */
    public static ArrayList< String > getMimeType( final String type ) {

        if ( Objects.equals( FILE_TYPE.get( 0 ) , type ) ) {
            return MIMETYPES_IMAGE;
        }else if ( Objects.equals( FILE_TYPE.get( 1 ) , type ) ) {
            return MIMETYPES_VIDEO;
        }else if ( Objects.equals( FILE_TYPE.get( 2 ) , type ) ) {
            return MIMETYPES_AUDIO;
        }else {
            return MIMETYPES_DOCUMENT;
        }
    }

    /**
     * Returns the matching FILE_TYPE entry when type equals one of the four category names,
     * otherwise an empty string.
     */
    public static String getFileType( final String type ) {
        int i = FILE_TYPE.indexOf(type);
        if ( i != -1 ) {
            return FILE_TYPE.get( i );
        }else {
            return "";
        }
    }

    public static String getMimeType( File file ) {
        // The extension follows the file name's last dot, so a file named without one yields no MIME type.
        String name = file.getName();
        // For "clip.tar.mp4" only "mp4" is taken. A name ending in a dot gives an empty extension.
        String extension = name.contains( "." ) ? name.substring( name.lastIndexOf( '.' ) + 1 ) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
    }

    /**
     * Yields the duration in milliseconds read from the file's metadata, or 0 when any step
     * throws. That includes a null path, because no data source is set, and a file without a
     * duration entry, where parseLong rejects the missing value.
     */
    public static long getDuration( String file ) {
        long duration = 0L;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if ( file != null ) {
                mmr.setDataSource( file );
            }
            duration = Long.parseLong(
                    mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) );
        }catch ( Exception e ) {
            e.printStackTrace();
        }finally {
            try {
                // Release sits in finally so the retriever's resources are freed even after a
                // failed read. Its own exception is only logged, so the computed duration is still
                // returned.
                mmr.release();
            }catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return duration;
    }
}
