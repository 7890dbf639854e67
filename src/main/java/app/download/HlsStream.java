/*
 * Holds the state of one HLS download and turns its M3U8 playlist into three parallel per-segment
 * lists: absolute URLs, byte ranges and done flags. parseContent is the entry point. It either
 * parses text it is given or fetches the playlist through loadPlaylist, and both paths go through
 * parsePlaylist, which follows a variant playlist by calling loadPlaylist again. Each segment
 * passes through addSegment, which resolves it against the playlist URL and probes the first media
 * segment's size once, while parseKey records the key and IV. Afterwards parseContent derives a
 * missing IV, picks the extension and estimates the total size, so the URL, request headers and
 * file name must be set before it runs. Thumbnails are fetched on a shared executor and announced
 * through the download list's handler.
 */
package app.download;

import app.shared.BitmapUtils;
import app.shared.ContentDispositionParser;
import app.shared.PageTools;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.cookies.CookieReader;
import app.download.list.DownloadRow;
import download.DownloadFile;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;

public class HlsStream {
    /**
     * Stays -1 until parseContent resets it to 0 and then stores its estimate; setEstimatedSize
     * ignores values that are not positive.
     */
    private long estimatedSize = -1; //비디오 파일크기의 예상치
    /**
     * Raw key bytes downloaded from an #EXT-X-KEY URI; cleared by METHOD=NONE and by a
     * discontinuity tag.
     */
    private byte[] encryptionKey;
    private byte[] iv;
    private long byteOffset = 0;
    private boolean complete, paused, ready, started, hidden;
    /**
     * -1 means no #EXT-X-MEDIA-SEQUENCE tag was seen; parseContent copies it into duration and
     * then sets it to null.
     */
    private transient Integer mediaSequence = -1;

    private transient int errorCount = 0;

    private transient Bitmap thumbnail;

    /**
     * segmentUrls and segmentPaths stay index-aligned: for each URL, segmentPaths holds that
     * segment's #EXT-X-BYTERANGE value or null.
     */
    private List<String> segmentUrls, segmentPaths;


    private transient String variantUrl = null;
    private boolean restricted;
    private Long duration;
    /**
     * Content length of the first media segment, used only while parsing and set to null when
     * parseContent finishes.
     */
    private transient Integer size;
    /**
     * Receives one false entry per added segment, at the same index as segmentUrls.
     */
    private List<Boolean> segmentFlags;
    private String url, referer, fileName, location, extension, title;

    private String checksum;
    private int retries;


    private int bufferCount = 0;
    private transient int thumbnailSize = 0, status = 0;
    private boolean merge;
    private transient androidx.core.app.NotificationCompat.Builder notification;
    private transient DownloadFile source;

    private Map<String, String> headers, requestHeaders;

    /**
     * Counts segment URLs that were already in the list when added; parseContent subtracts it from
     * the segment count in its size estimate.
     */
    private int duplicateCount = 0;
    /**
     * Set by the first non-map segment, so the size probe in addSegment runs once per stream.
     */
    private boolean sizeChecked;
    /**
     * Makes parseContent run once and tells loadThumbnailAsync whether segment URLs exist yet.
     */
    private boolean parsed;
    /**
     * True only when a playlist gave an explicit IV; an IV that parseContent derives from the
     * media sequence leaves it false.
     */
    private boolean ivSet = false;
    /**
     * Per-pass parser flags: EXTINF and STREAM-INF set expectations that the next non-comment line
     * consumes, and a pending byte range waits for the next segment.
     */
    private static final class ParseState {
        private boolean playlistStarted = false;
        private boolean masterPlaylist = false;
        private boolean expectSegment = false;
        private boolean expectVariant = false;
        private boolean mapPending = false;
        private String byteRange = null;
    }

    /**
     * Compiled lazily on first use in the "{" mode; releasePattern drops it so the next use
     * compiles it again.
     */
    private static transient Pattern URL_PATTERN;

    /**
     * Splits the attribute list on commas and handles URI, IV and METHOD; any other attribute is
     * ignored. The URI is fetched at once with 10-second timeouts, without the stored request
     * headers. For IV=0x1A2B the prefix is removed and "1A2B" is converted to bytes. METHOD=NONE
     * clears the key and IV but not ivSet.
     */
    private void parseKey(String baseUrl, String keyAttributes) {
        CryptoUtil crypto = new CryptoUtil();
        // KEY 속성을 쉼표로 분리
        String[] attributes = keyAttributes.split(",", -1);

        for (String attr : attributes) {
            // The limit of 2 keeps values that contain '=' (query strings, padding) in one piece.
            String[] keyValue = attr.split("=", 2);
            if (keyValue.length < 2) continue;

            String key = keyValue[0].trim();
            String value = keyValue[1].trim();

            switch (key) {
                case "URI":
                    // URI 처리 (따옴표 제거 및 URL 확장)
                    value = value.replace("\"", "");
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(resolveUrl(baseUrl, value)).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.connect();
                        // Any failure is swallowed, leaving encryptionKey as it was before this
                        // tag.
                        encryptionKey = PageTools.readAllBytes(connection.getInputStream());
                    } catch (Exception ignored) {
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    break;
                case "IV":
                    // IV 처리 (0x 접두사 제거)
                    if (value.startsWith("0x") || value.startsWith("0X")) {
                        value = value.substring(2);
                    }
                    iv = crypto.hexToBytes(value);
                    ivSet = true;
                    break;
                case "METHOD":
                    // METHOD=NONE 처리
                    if (value.equals("NONE")) {
                        // 암호화 키 초기화
                        encryptionKey = null;
                        iv = null;
                    }
                    break;
            }
        }
    }

    /**
     * Fetches a playlist with the stored request headers, the session cookie and the mobile user
     * agent, then hands the decoded text to parsePlaylist. Every exception ends up in the outer
     * catch, so segments already added stay and nothing is added after the failure.
     * getRequestHeaders must be non-null or the loop fails and nothing is loaded.
     */
    private void loadPlaylist(String url) {
        BufferedReader in = null;
        InputStream inputStream = null;
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            Map<String, String> reqHeaders = getRequestHeaders();
            for (String name : reqHeaders.keySet()) {
                con.setRequestProperty(name, reqHeaders.get(name));
            }
            final String cookie = CookieReader.getCookieWithHeaders(MainActivity.sessionStore.getContext(), u, reqHeaders);
            if(cookie != null) con.setRequestProperty("Cookie", cookie);
            con.setRequestProperty("User-Agent", WebTabFragment.mobileUserAgent);
            // Compressed bodies are possible, so the reported content encoding is passed to
            // ConnectionHeaders.decodeStream before the text is read.
            con.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
            try {
                inputStream = ConnectionHeaders.decodeStream(con.getContentEncoding(), con.getInputStream());
                in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                parsePlaylist(url, in);
            } catch (IOException e) {
                throw new IOException(e);
            }
        } catch (Exception e) {
            // Playlist could not be loaded; nothing more is added
        } finally {
            // The reader is closed before the raw stream it wraps, and the connection is released
            // even when parsing fails.
            try {
                if(in != null) in.close();
                if(inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
            if(con != null) {
                con.disconnect();
            }
        }
    }
    public static void releasePattern(){
        if(URL_PATTERN != null) URL_PATTERN = null;
    }

    /**
     * The first line decides the mode: "#EXTM3U" starts normal tag parsing, a line beginning with
     * "{" switches to URL scanning, and anything else, including a blank line, ends parsing with
     * no segments.
     */
    private void parsePlaylist(String url, BufferedReader reader) throws IOException {
        String line;
        ParseState state = new ParseState();

        while ((line = reader.readLine()) != null) {
            if (!state.playlistStarted) {
                if (line.equals("#EXTM3U")) {
                    state.playlistStarted = true;
                    continue;
                } else if (line.startsWith("{")) {
                    state.playlistStarted = true;
                    state.masterPlaylist = true;
                } else {
                    // Not an m3u playlist; stop parsing
                    return;
                }
            }

            if (state.masterPlaylist) {
                // Matches http or https URLs of 10 to 2047 characters that end in a known media or
                // playlist extension, optionally followed by a query of up to 500 characters.
                if(URL_PATTERN == null) URL_PATTERN = Pattern.compile("https?://[a-zA-Z0-9@\\-:%_+~#=.()/,?&]{10,2047}\\.(?:m3u8|ts|mp4|m4s|aac|mp3)(?:\\?[^\"'\\s]{0,500})?", Pattern.CASE_INSENSITIVE);
                final Matcher match = URL_PATTERN.matcher(line);
                if(match.find()){
                    final String s = match.group();
                    // The first .m3u8 match replaces the rest of this text: it is loaded and
                    // parsing returns. Earlier non-playlist matches have already been added as
                    // segments.
                    if(s.toLowerCase().contains(".m3u8")) {
                        variantUrl = s;
                        loadPlaylist(variantUrl);
                        return;
                    }
                    addSegment(url, s, state, false);
                }
                continue;
            }

            // Dropping the key here means later segments are treated as unencrypted unless a new
            // #EXT-X-KEY follows.
            if (line.equals("#EXT-X-DISCONTINUITY")) {
                encryptionKey = null;
                iv = null;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                break;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    // A malformed number is ignored and the previous value stays.
                    mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
                } catch (NumberFormatException ignored) {
                }
            } else if (line.startsWith("#EXT-X-KEY:")) {
                parseKey(url, line.substring("#EXT-X-KEY:".length()));
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                state.byteRange = line.substring("#EXT-X-BYTERANGE:".length()).trim();
                if (state.byteRange.isEmpty()) state.byteRange = null;
            } else if (line.startsWith("#EXT-X-MAP:URI=\"")) {
                String uri = line.substring("#EXT-X-MAP:URI=\"".length());
                int end = uri.indexOf('\"');
                if (end > -1) {
                    uri = uri.substring(0, end);
                    state.mapPending = true;
                    state.expectSegment = false;
                    addSegment(url, uri, state, true);
                    state.mapPending = false;
                }
            } else if (line.startsWith("#EXTINF:")) {
                // The next line that does not start with '#' becomes a media segment URI.
                state.expectSegment = true;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                state.expectVariant = true;
            } else if ((state.expectSegment || state.expectVariant) && !line.startsWith("#")) {
                state.expectSegment = false;
                // Only the first variant listed is followed. Its playlist is loaded recursively
                // and this pass returns, so later variants are never read.
                if (state.expectVariant) {
                    state.expectVariant = false;
                    variantUrl = resolveUrl(url, line);
                    loadPlaylist(variantUrl);
                    return;
                }
                addSegment(url, line, state, false);
                // A byte range applies to one segment only, so it is cleared after that segment is
                // added.
                state.byteRange = null;
            }
        }
    }

    /**
     * Copies the stored request headers, adds the cookie and user agent, and grabs a frame with
     * MediaMetadataRetriever. requestHeaders must be non-null because the copy happens before the
     * try. thumbnailSize keeps the shorter source side before scaling (a 1280x720 frame gives
     * 720). Failures return null.
     */
    private Bitmap fetchThumbnail(String u){
        Bitmap bitmap = null;
        Map<String, String> userHeaders = new HashMap<>(requestHeaders);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            final String cookie = CookieReader.getCookieWithHeaders(MainActivity.sessionStore.getContext(), new URL(u), requestHeaders);
            if(cookie != null) userHeaders.put("Cookie", cookie);
            userHeaders.put("User-Agent", WebTabFragment.mobileUserAgent);
            mmr.setDataSource(u, userHeaders);
            bitmap = mmr.getFrameAtTime();
            if(bitmap != null) {
                thumbnailSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = BitmapUtils.scale(bitmap, 270, 270);
            }
        } catch (Exception ignored) {
            // Frame not available; return what was obtained so far
        } finally {
            try {
                mmr.release();
            } catch (IOException ignored) {
            }
        }
        return bitmap;
    }

    private void addSegment(String url, String segmentUrl, ParseState state, boolean isMapUri) {
        if (!UrlUtils.isAbsoluteUrl(segmentUrl)) {
            final String resolved = resolveUrl(url, segmentUrl);
            if(url.contains("?") && !segmentUrl.contains("?") && !resolved.endsWith("/")) {
                final String q = url.substring(url.lastIndexOf('?'));
                if (!resolved.contains(q))
                    segmentUrl = resolved + q;
                else
                    segmentUrl = resolved;
            } else
                segmentUrl = resolved;
        }
        // The first media segment is probed for Content-Length. A failure stores 0, and a missing
        // length leaves the 0 that parseContent set.
        if(!isMapUri && !sizeChecked) {
            sizeChecked = true;
            HttpURLConnection con = null;
            try {
                con = VideoSniffer.openConnection(segmentUrl, getRequestHeaders(), true, true);
                int len = con.getContentLength();
                if (len > 0) size = len;
            } catch (Exception e) {
                size = 0;
            } finally {
                if(con != null) {
                    con.disconnect();
                }
            }
        }
        segmentFlags.add(false);
        // The duplicate check runs before the add, so a repeated URL counts once per repeat while
        // still being stored again.
        if(segmentUrls.contains(segmentUrl))duplicateCount++;
        segmentUrls.add(segmentUrl);
        segmentPaths.add(state == null ? null : state.byteRange);
    }

    public static String resolveUrl(String baseUrl, String relativeUrl) {
        int p = baseUrl.indexOf("#");
        if(p > -1) baseUrl = baseUrl.substring(0, p);
        int en;
        if(UrlUtils.isAbsoluteUrl(relativeUrl)) {
            en = 0;
        } else if(relativeUrl.startsWith("/")) {
            en = baseUrl.indexOf('/', 8);
        } else {
            p = baseUrl.indexOf("?");
            if(p > -1)
                baseUrl = baseUrl.substring(0, p);
            en = baseUrl.lastIndexOf('/') + 1;
        }
        return baseUrl.substring(0, en) + relativeUrl;
    }
    public byte[] getEncryptionKey(){
        return encryptionKey;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getSegmentUrls() {
        return segmentUrls;
    }

    /**
     * Returns true until the download is marked complete.
     */
    public boolean isAllowed(){
        return !complete;
    }

    public boolean isMerge(){
        return merge;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean hasIv() {
        return ivSet;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isSizeChecked() {
        return sizeChecked;
    }

    public boolean isPaused(){ return paused;}
    /** A segmented (HLS) stream, whose size is only an estimate. */
    public boolean isLive(){ return segmentUrls != null && !segmentUrls.isEmpty();}
    public boolean isComplete(){ return complete;}

    /**
     * Builds a 16-byte big-endian block: eight zero bytes, then the sequence number, so sequence 5
     * ends in a final byte of 5.
     */
    public byte[] buildSequenceIv(long sequenceNumber) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(0); // 첫 8바이트는 0으로 채움
        buffer.putLong(sequenceNumber); // 다음 8바이트에 시퀀스 번호 삽입
        return buffer.array();
    }

    public void setHeaders(Map<String, String> headers){
        this.headers = headers;
    }

    /**
     * While MainActivity.titleLocked is set, new titles are ignored.
     */
    public void setTitle(String t){if(!MainActivity.titleLocked) title = t;}

    public void setRestricted(boolean b){ restricted = b;}
    /** The download rule of the page's domain (it/GenericRules), kept with the stream. */
    private String siteRule;
    public void setSiteRule(String rule){ siteRule = rule;}
    public String getSiteRule(){ return siteRule;}
    public void setMerge(boolean b){ merge = b;}

    public void setNotification(androidx.core.app.NotificationCompat.Builder notification){ this.notification = notification;}

    public void setEstimatedSize(long size) {if(size > 0) estimatedSize = size;}

    public void setByteOffset(long byteOffset) {this.byteOffset = byteOffset;}

    public void setBufferCount(int bufferCount){this.bufferCount = bufferCount;}

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public void setReady(boolean ready) { this.ready = ready; }

    public void setRequestHeaders(Map<String, String> headers) {
        this.requestHeaders = headers;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public Map<String, String> getHeaders(){
        return headers;
    }

    /**
     * Marks the stream started and fetches the thumbnail off the calling thread. Before parsing it
     * uses the stream URL, and after parsing it uses the first segment. A parsed stream with no
     * segments returns without posting a message. Otherwise `what` and `holder` are posted to
     * DownloadRow.handler even when no frame was obtained.
     */
    public void loadThumbnailAsync(int what, Object holder) {
        started = true;
            RequestHeaderCache.executor.execute(() -> {
            String url;
            if(parsed){
                if(segmentUrls == null || segmentUrls.isEmpty()) return;
                url = segmentUrls.get(0);
            }else {
                url = getUrl();
            }
            thumbnail = fetchThumbnail(url);
            DownloadRow.handler.obtainMessage(what, holder).sendToTarget();
        });
    }

    public String getTitle(){
        return title;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getDuration(){
        // Returns 0 when duration was never set.
        return duration == null ? 0L: duration;
    }

    public void setSegmentPaths(List<String> segmentPaths) {
        this.segmentPaths = segmentPaths;
    }

    public androidx.core.app.NotificationCompat.Builder getNotification() {
        return notification;
    }

    /**
     * The extension is whatever follows the last dot of the decoded name; a name without a dot
     * leaves the previous extension unchanged.
     */
    public void setFileName(String fileName){
        this.fileName = WebTabFragment.decodeUrl(fileName);
        int p = this.fileName.lastIndexOf(".");
        if(p > -1) extension = this.fileName.substring(p + 1);
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public void setPaused(boolean paused) {this.paused = paused;}

    public long getByteOffset() {
        return byteOffset;
    }

    public void setSource(DownloadFile f) {
        source = f;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public void setSegmentFlags(List<Boolean> segmentFlags){
        this.segmentFlags = segmentFlags;
    }

    public String getExtension(){
        return extension == null ? "":extension;
    }

    public void setChecksum(String checksum){this.checksum = checksum;}

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setComplete(boolean b){
        this.complete = b;
    }

    public int getRetries() {
        return retries;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Bitmap getThumbnail(){
        return thumbnail;
    }

    public void setStatus(int i){
        status = i;
    }
    public byte[] getIv() {
        return iv;
    }
    public void setUrl(String url){
        this.url = url;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Runs only once per object. It resets the lists, then parses the given text or, if content is
     * null, downloads the playlist from getUrl. The post-processing needs at least one segment and
     * a non-null fileName.
     */
    public void parseContent(String content) {
        if(parsed)return;
        parsed = true;
        segmentUrls = Collections.synchronizedList(new ArrayList<>());
        segmentPaths = Collections.synchronizedList(new ArrayList<>());
        segmentFlags = new ArrayList<>();
        estimatedSize = 0;
        size = 0;
        if (content == null) {
            loadPlaylist(getUrl());
        } else {
            try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
                parsePlaylist(getUrl(), reader);
            } catch (Exception ignored) {}
        }
        if(!segmentUrls.isEmpty()){
            // With a key but no IV, the IV comes from the media sequence; a sequence of -1 (no
            // tag) is treated as 0.
            if(encryptionKey != null && iv == null){
                iv = buildSequenceIv(mediaSequence != null && mediaSequence >= 0 ? mediaSequence : 0);
            }
            String n = ContentDispositionParser.getFileName(segmentUrls.get(0), null, null);
            // Only a first segment whose parsed file name ends in .mp3 gives "mp3"; every other
            // case gives "mp4".
            if(n.endsWith(".mp3")) extension = "mp3";
            else extension = "mp4";
            // Replaces the text after the last dot, so "clip.m3u8" becomes "clip.mp4"; a name
            // without a dot is left as it is.
            if(fileName.contains(".")){
                fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + extension;
            }
            // For example, a 500000-byte first segment with 100 URLs and 4 duplicates gives 500000
            // × 96 × 1.5 = 72,000,000. If no probe ran or it failed, the estimate is just size,
            // which is then 0.
            if(sizeChecked && size > 0){
                //첫 세그먼트 크기 * 중복을 뺀 세그먼트 수 * 1.5
                estimatedSize = (long) (size * (segmentUrls.size() - duplicateCount) * 1.5d);
            }else{
                estimatedSize = size;
            }
        }
        size = null;
        // duration receives the media sequence number, or -1 when no #EXT-X-MEDIA-SEQUENCE tag was
        // seen on this object.
        duration = mediaSequence != null ? mediaSequence.longValue() : 0;
        mediaSequence = null;
    }

    public List<String> getSegmentPaths() {
        return segmentPaths;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadFile getSource() {
        return source;
    }

    public List<Boolean> getSegmentFlags(){
        return segmentFlags;
    }

    public String getChecksum(){
        return checksum;
    }

    public String getReferer() {
        return referer;
    }

    public String getVariantUrl() {
        return variantUrl;
    }

    public String getLocation() {
        return location;
    }

    public int getStatus() {
        return status;
    }
}
