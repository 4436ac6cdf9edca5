/*
 * Extracts a zip archive into a directory, reading each entry from a ZipInputStream. Any entry
 * whose name ends in .zip is extracted into a folder named after it and the inner archive is then
 * deleted, recursively. entryTarget checks every entry path against the destination and rejects
 * names that resolve outside it. Failures are logged, not thrown: a bad entry skips only that
 * entry, and an error opening the archive ends the call. The instance methods perform the same
 * per-entry steps for a ZipFile source and share the buffer field.
 */
package com.rensavik.androidbox.gametools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnZipTool {
	
	/**
	 * Shared by every write call on the same instance.
	 */
	byte[] buffer = new byte[1024];

	public static void Unzip(String zipFile, String destFilepath) 
	{
        try {
        	// The same 4 KB size is used for each read chunk and for the output buffer.
        	int bufferSize = 4096; // 4k
            BufferedOutputStream dest = null; // 缓冲输出流
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry = null; // 每个zip条目的实例
            try {
            
            while (( (zipEntry = zis.getNextEntry()) != null)) 
            {
            	// A failing entry is logged and the loop moves on, because getNextEntry moves to
            	// the next entry header.
            	try {
	                byte[] data = new byte[bufferSize];
	                String strEntry = zipEntry.getName();
	                LogUtil.debug("[strEntryName:"+strEntry+"]");
	                
	                //以文件为单位叠加解压
	                if (zipEntry.isDirectory()) 
	                { // 递归创建虚拟文件夹
	                    String name = zipEntry.getName();
	                    // Removes the trailing '/' from a directory entry, e.g. "assets/img/"
	                    // becomes "assets/img".
	                    name = name.substring(0, name.length() - 1);
	                    File dir = entryTarget(destFilepath, name);
	                    if (!dir.exists())
	                        dir.mkdirs();
	                }
	                
	                else
	                { // 写入文件
	                	String fname = destFilepath + File.separator +zipEntry.getName();
	                	
	                	LogUtil.debug("[fname:"+fname+"]\n" + "[strEntry:"+strEntry+"]\n"+"[filePath:"+fname+strEntry+"]",true);
	
	                	int count;
	
	                	// The returned File is not used. The call makes an entry whose name
	                	// escapes destFilepath throw before anything is written, and that entry is
	                	// then skipped.
	                	entryTarget(destFilepath, zipEntry.getName());
	
	                	// 创建该文件的父目录
	                	mkpath(fname);
		
	               		File entryFile = new File(fname);
		
		                FileOutputStream fos = new FileOutputStream(entryFile);
		                dest = new BufferedOutputStream(fos, bufferSize);
		                try {
		                // read returns -1 at the end of the current entry, not the whole archive,
		                // so this copies exactly one entry.
		                while ((count = zis.read(data, 0, bufferSize)) != -1) {
		                    dest.write(data, 0, count);
		                }
		                dest.flush();
		                } finally {
		                dest.close();
		                }
	                
		                //解析zip
		                if (isZip(zipEntry.getName())){
		                	// The nested archive is fully written and closed before it is
		                	// extracted and deleted.
		                	dealZipInZip(zipEntry, destFilepath);
		                }
		                
	                }
            	} catch (Exception ex) {
                    LogUtil.error(ex);
                }
            }
            } finally {
            zis.close();
            }
        } catch (Exception ex) {
        	LogUtil.error(ex);
        }
    }
	 
	 // 处理zip内的zip
    private static void dealZipInZip(ZipEntry zipEntry, String destFilepath) throws Exception
    {
        // 在根目录下创建一个zip名字的目录并解压
        String fileName = zipEntry.getName();
        // Removes the last four characters, ".zip" in any letter case. For example,
        // "data/pack.zip" under "/sdcard/g" is extracted into "/sdcard/g/data/pack", and
        // "/sdcard/g/data/pack.zip" is then deleted.
        String toPath = destFilepath + File.separator + fileName.substring(0, fileName.length() - 4);
        String srcfile = destFilepath + File.separator +zipEntry.getName();
        // The inner Unzip logs its own errors and returns, so the delete below still runs.
        Unzip(srcfile, toPath);
        delete(srcfile);
    }
    
    //处理文件目录
    private void dealDir(ZipEntry zipEntry, String destFilepath)
    {
        String name = zipEntry.getName();
        name = name.substring(0, name.length() - 1);
        File dir;
        try {
            dir = entryTarget(destFilepath, name);
        } catch (IOException ex) {
            LogUtil.error(ex);
            return;
        }
        if (!dir.exists())
            dir.mkdirs();
        System.out.println("创建目录：" + destFilepath + File.separator + name);
    }

    //处理文件
    private void dealFile(ZipFile zipFile, ZipEntry zipEntry, String destFilepath) throws Exception
    {
        String fname = destFilepath + File.separator + zipEntry.getName();
        entryTarget(destFilepath, zipEntry.getName());
        mkpath(fname);
        // write closes both streams when it finishes, even on failure.
        write(zipFile.getInputStream(zipEntry), new FileOutputStream(fname));
        if (isZip(zipEntry.getName()))
        {
            dealZipInZip(zipEntry, destFilepath);
        }
    }

    private void write(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            int count = -1;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        catch (IOException ex)
        {
            throw ex;
        }
        finally
        {
            close(in, out);
        }
    }
   
    private static File entryTarget(String destFilepath, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links. For example, base "/data/out" with name
        // "../x" gives "/data/x", which is rejected. Adding the separator to the prefix stops
        // "/data/outside" from matching "/data/out".
        String base = new File(destFilepath + File.separator).getCanonicalPath();
        File target = new File(destFilepath + File.separator + name);
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry outside of target dir: " + name);
        }
        return target;
    }

    private static void mkpath(String fname) {
        File file = new File(fname);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    private static boolean isZip(String fname) {
        boolean result = false;
        // Requires at least one character before ".zip": "a.zip" and "x.ZIP" pass, but ".zip",
        // with length 4, does not.
        if (fname.length() >= 5) {
            int idx = fname.lastIndexOf(".");
            if (idx != -1) {
                result = fname.substring(idx + 1, fname.length()).equalsIgnoreCase("zip");
            }
        }
        return result;
    }

    private void close(InputStream in, OutputStream out)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // A failure closing the output stream is ignored, while a failure closing the input stream
        // is printed.
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
    private static void delete(String filename)
    {
        File file = new File(filename);
        
        // The result is reported only on standard output, and a missing file counts as a failure.
        if(file.exists() && file.delete())
        {
            System.out.println("delete " + filename + " OK!");
        }
        else
        {
            System.out.println("delete " + filename + " Failed!");
        }
    }
    
}
