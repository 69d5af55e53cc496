/*
 * Downloads one HTTP resource in parallel: download asks for its content length, optionally sizes
 * a local file to match, splits the length into equal chunks and starts one DownloadThread per
 * chunk. Each thread sends its own Range request. When the file was preallocated, each thread
 * writes its response bytes at its chunk offset through its own RandomAccessFile, so the chunks
 * fill disjoint regions of the shared file. The threads read url, targetFile, chunkSize and
 * preallocate from the enclosing instance, so these must be set before any thread is constructed.
 * download returns right after starting the threads and does not wait for them.
 */
package cool.pang.running_router.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class Downloader {
    private URL url;

    private File targetFile;

    // 每个线程负责文件块的大小
    private int chunkSize;

    // 下载开始时间
    private long startTime;

    // 是否使用预分配
    private Boolean preallocate;

    /**
     * 开始下载
     * @param urlString 远程URL
     * @param threadCount 线程数量
     * @param preallocate 是否预分配本地文件
     * @throws Exception
     */
    public void download(String urlString, int threadCount, Boolean preallocate) throws Exception {
        this.preallocate = preallocate;
        url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5 * 1000);

        String filename = getFileName(urlString);
        // getContentLength connects to the server and returns -1 when the length is unknown or
        // exceeds the int range, which leads to the failure branch.
        int fileSize = conn.getContentLength();
        // 判断文件长度
        if (fileSize < 0) {
            System.out.println("获取数据失败");
        }else {
            if(preallocate) {
                targetFile = new File(filename);

                // 预分配空间
                RandomAccessFile raf = new RandomAccessFile(targetFile, "rwd");
                // Sizing the file up front lets each thread seek to its offset even before
                // lower-numbered threads have written the bytes in front of it.
                raf.setLength(fileSize);
                raf.close();
            }

            // 分配每个线程下载量
            chunkSize = fileSize % threadCount == 0 ? fileSize / threadCount : fileSize / threadCount + 1;

            startTime = System.nanoTime();
            // 启动多个线程
            for (int i = 0; i < threadCount; i++) {
                new DownloadThread(i).start();
            }
        }
    }

    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 负责下载文件的线程
     */
    private final class DownloadThread extends Thread {
        private int index;

        private int rangeStart;

        private int rangeEnd;

        public DownloadThread(int index) {
            this.index = index;
            this.rangeStart = chunkSize * index;
            // The last range may run past the end of the file, as with 8-11 on a 10-byte file;
            // servers clamp such an end to the final byte.
            this.rangeEnd = (index + 1) * chunkSize - 1;
        }

        @Override
        public void run() {
            System.out.println("线程 '" + index + "'启动下载..");
            if(preallocate) {
                // 文件已预分配，写入本线程负责的块
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(targetFile, "rwd");
                    raf.seek(rangeStart);

                    // 发送分段下载请求
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestProperty("Range", "bytes=" + rangeStart + "-"
                            + rangeEnd);
                    // 服务器忽略Range时返回整个文件，只由线程0写入
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && rangeStart != 0) {
                        return;
                    }

                    writeStream(raf, conn);
                    System.out.println("线程 '" + index + "'完成下载");

                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if(raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else{
                // 未预分配时只建立分段请求，不写入数据

                try {
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestProperty("Range", "bytes=" + rangeStart + "-"
                            + rangeEnd);
                    System.out.println("线程 '" + index + "'完成下载");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }

        /**
         * 写数据到文件中
         */
        private void writeStream(RandomAccessFile raf, HttpURLConnection conn) throws IOException {
            InputStream ins = null;
            try {
                ins = conn.getInputStream();
                byte[] buf = new byte[1024];
                int len = -1;
                // Each write lands at the position set by seek in run and moves it forward, so a
                // chunk is written contiguously from rangeStart.
                while ((len = ins.read(buf)) != -1) {
                    raf.write(buf, 0 , len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception is rethrown after printing, so run's catch handles it and the
                // completion message is not printed.
                throw e;
            } finally {
                if(ins != null) {
                    try {
                        ins.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
