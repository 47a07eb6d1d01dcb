package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class is a facade for calling Files methods.  It is used to provide
 * static and non-static access to the methods in the Files class.
 */
public class FileUtil {
	/**
	 * Stays false if the probe below is skipped or throws.
	 */
	public static boolean isFileSystemCaseSensitive = false;
	static{
		try {
			String time = String.valueOf(System.currentTimeMillis());
			// Creates a probe file in the working directory named from the last three digits of
			// the current time, e.g. "...123" gives btwob123.tst.
			String testFile = "btwob"+ time.substring((time.length()-3),time.length()) +".tst";
			File temp = new File(testFile);
			// If a file with that name already exists, no probe runs and the flag keeps its
			// default.
			if (!temp.exists()){
				RandomAccessFile raf = new RandomAccessFile(testFile,"rw");
				File caseTest = new File (testFile.toUpperCase());
				// The file exists under its own name. If the upper-case spelling does not resolve
				// to it, names differ by case, so the file system is treated as case sensitive.
				if (!caseTest.exists()){
					isFileSystemCaseSensitive=true;
				}else{
					isFileSystemCaseSensitive=false;				
				}
				//Clean out the files.
				raf.close();
				temp.delete();
				raf=null;
				temp=null;
				caseTest = null;
			}

			testFile = null;
			time = null;
		}catch (Exception e){
			System.out.println("Exception in the static initializer of FileUTil"+e);
		}
	}
public static void backup(File trg) throws IOException {
    Files.backup(trg);
}
/**
 * This method copies a source file to a destination.  The destination
 * does not have to exist in order to perform a copy.  In the event that it
 * does the source and the destination must be both directories or both files.
 *
 * This method throws an IOException if an output stream could not be opened
 * to the destination.  It will return false when a copy was not performed due
 * to an existing destination file that was incompatible with the source.
 * @param source the source of the copy operation
 * @param destination the destination of the copy operation
 * @return true when the operation was successful. False if otherwise.
 *
 */
public static boolean copyTo(File source, File destination) throws IOException {
    return Files.copy(source, destination);
    }

    /**
     * This Method uses the Zip Java package to create a zip
     * of a directory.  It can also be used to filter files based on an include or
     * exclude filter.
     * @param dir, The directory to zip
     * @param filteropt  This is the filter option include or exclude.
     * @param filter, The files and directories to apply the filter on.
     * @param dest the file to place the zip in.
     */
    public void createZip(File dir, String filteropt, String[] filter,
                        File dest) throws IOException {
        // "include" keeps only names in filter, "exclude" drops them, and any other option,
        // including null, keeps everything.
        boolean include = false;
        boolean includeall = true;
        if ((filteropt != null) && (filteropt.equalsIgnoreCase("include"))) {
            include = true;
            includeall = false;
        } else if ((filteropt != null) && (filteropt.equalsIgnoreCase("exclude")))
            includeall = false;

        Hashtable ziplist = getDirectoryContents(dir);

        // With nothing to zip, dest is never created.
        if ((ziplist == null) || (ziplist.isEmpty()))
            return;
        FileOutputStream fos = new FileOutputStream(dest);
        ZipOutputStream zos = new ZipOutputStream(fos);
        boolean done = false;
        try {
        Enumeration en = ziplist.keys();
        while (en.hasMoreElements()) {
            String pathinfo = (String) en.nextElement();
            File[] files = (File[]) ziplist.get(pathinfo);
            for (int i = 0; i < files.length; i++) {
                boolean addFile = true;
                String zeid;
                // The key "" marks the root, so its entries get no path prefix. Directories get a
                // trailing "/" as zip directory entries.
                if (pathinfo.equals("")) {
                    if (!files[i].isDirectory())
                        zeid = files[i].getName();
                    else
                        zeid = files[i].getName() + "/";
                } else {
                    if (!files[i].isDirectory()){
                        zeid = (pathinfo + "/") + files[i].getName();
                    }else{
                    	zeid = (pathinfo + "/") + files[i].getName()+ "/";
                    }
                }
                // A null filter keeps every entry even when an option is given.
                if (!includeall) {
                    if (filter != null) {
                        boolean hit = false;
                        for (int j = 0; j < filter.length; j++) {
                            // The filter is matched case-insensitively against the full entry
                            // name, e.g. "sub/b.txt" or "sub/".
                            if (zeid.equalsIgnoreCase(filter[j])) {
                                hit = true;
                                break;
                            }
                        }
                        if ((hit) && (include))
                            addFile = true;
                        else if ((hit) && (!include))
                            addFile = false;
                        else if ((!hit) && (include))
                            addFile = false;
                        else if ((!hit) && (!include))
                            addFile = true;
                    }
                }

                if (addFile) {
                    ZipEntry ze = new ZipEntry(zeid);
                    zos.putNextEntry(ze);
                    if (!files[i].isDirectory()) {

                        FileInputStream fis = new FileInputStream(files[i]);
                        try {
                        byte[] b = new byte[4096];
                        int read = 0;
                        while ((read = fis.read(b, 0, b.length)) > 0)
                            zos.write(b, 0, read);
                        } finally {
                        fis.close();
                        }
                    }
                    zos.closeEntry();
                }
            }
        }
        fos.flush();
        // Closing the zip stream writes the central directory and closes fos as well.
        zos.close();
        fos.close();
        done = true;
        } finally {
            if (!done) {
                try { zos.close(); } catch (IOException e) { }
                try { fos.close(); } catch (IOException e) { }
                dest.delete();
            }
        }

    }
    
    /**
     * This Method uses the Zip Java package and the Files utils class to create a byte array of a zip
     * of a directory.  It calls createZipByteArray(File,null,null) to perform the operation.
     * @param dir, The directory to zip
     */    
    public byte[] createZipByteArray(File dir) throws IOException{
    	return createZipByteArray(dir,null, null);
    }
    
    /**
     * This Method uses the Zip Java package and the Files utils class to create a byte array of a zip
     * of a directory, The zip will apply an include or exclude filter to the zip list.
     * @param dir The directory to zip.
     * @param filteropt  This is the filter option include or exclude.
     * @param filter The files and directories to apply the filter on.
     */
    public byte[] createZipByteArray(File dir, String filteropt, String[] filter) throws IOException {
        boolean include = false;
        boolean includeall = true;
        if ((filteropt != null) && (filteropt.equalsIgnoreCase("include"))) {
            include = true;
            includeall = false;
        } else if ((filteropt != null) && (filteropt.equalsIgnoreCase("exclude")))
            includeall = false;

        Hashtable ziplist = getDirectoryContents(dir);

        // Unlike createZip, an empty or unreadable directory yields null rather than an empty
        // archive.
        if ((ziplist == null) || (ziplist.isEmpty()))
            return null;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        Enumeration en = ziplist.keys();
        while (en.hasMoreElements()) {
            String pathinfo = (String) en.nextElement();
            File[] files = (File[]) ziplist.get(pathinfo);
            for (int i = 0; i < files.length; i++) {
                boolean addFile = true;
                String zeid;
                if (pathinfo.equals("")) {
                    if (!files[i].isDirectory())
                        zeid = files[i].getName();
                    else
                        zeid = files[i].getName() + "/";
                } else {
                    if (!files[i].isDirectory()){
                        zeid = (pathinfo + "/") + files[i].getName();
                    }else{
                    	zeid = (pathinfo + "/") + files[i].getName()+ "/";
                    }
                }
                if (!includeall) {
                    if (filter != null) {
                        boolean hit = false;
                        for (int j = 0; j < filter.length; j++) {
                            if (zeid.equalsIgnoreCase(filter[j])) {
                                hit = true;
                                break;
                            }
                        }
                        if ((hit) && (include))
                            addFile = true;
                        else if ((hit) && (!include))
                            addFile = false;
                        else if ((!hit) && (include))
                            addFile = false;
                        else if ((!hit) && (!include))
                            addFile = true;
                    }
                }

                if (addFile) {
                    ZipEntry ze = new ZipEntry(zeid);

                    zos.putNextEntry(ze);
                    if (!files[i].isDirectory()) {
                    	byte[] filedata = readFile(files[i]);
                    	zos.write(filedata,0,filedata.length);
                    }
                    zos.closeEntry();
                }
            }
        }

        // The zip must be closed before toByteArray, or the central directory is missing from the
        // bytes.
        zos.close();
        bos.close();

        return bos.toByteArray();
    }    
    
    /**
     * This method uses the root directory paramater to recursive scan the file system
     * and create a hashtable of the directory contents.
     * @param dir The top level directory.
     */
     public Hashtable getDirectoryContents(File dir) {
        return getDirectoryContents(null, null,dir);
    }

    /**
     * This method uses recursion and the inital directory to obtain a list of files and subfiles.
     * The method is called using the recursion.
     * @param h Hashtable is passed because of the rescursion
     * @param pathinfo String that represents the current directory
     * @param dir starting file that will be enumerated.
     * @return A Hashtable with relative directory paths as keys and arrays of the files they contain as values.
     */
    public Hashtable getDirectoryContents(Hashtable h, String pathinfo,
            File dir) {
        //first run null is the hastable and the root reference.
        if (h == null)
        	h = new Hashtable(11);
        else{
            // Only recursive calls reach this branch, because the top-level call creates h and
            // leaves pathinfo null.
            if(pathinfo == null)
                pathinfo = dir.getName();
            else
                pathinfo = Strings.cat(pathinfo,"/",dir.getName());
        }

        List wrklst = new List();
        String[] files = dir.list();
        // An empty directory gets no key of its own. It appears only as an entry in its parent's
        // list.
        if (files != null && files.length > 0) {
            //process files in directory.
            for (int i = 0; i < files.length; i++) {
                File infile =new File(dir, files[i]);
                // Subdirectories go into this list too, so the zip gets a directory entry for each
                // one besides recursing into it.
                wrklst.addElement(infile);
                if(infile.isFile())
                    continue;
             	getDirectoryContents(h, pathinfo, infile);
            }
            //Put the local files in the list so the zipper can traverse the list.
            if (!wrklst.isEmpty()) {
                File items[] = new File[wrklst.size()];
                wrklst.copyInto(items);
                // Only the top-level call still has a null pathinfo here, so the root's files are
                // stored under "".
                if(pathinfo == null)
                    pathinfo = "";
                h.put(pathinfo, items);
            }
        }
        return h;
    }
    public static void main(String[] args) {
    	System.out.println("casesensitive="+isFileSystemCaseSensitive);
    }
/**
 * This function returns a byte array from the input stream.
 *
 * @param is InputStream The input stream associated to this read request.
 * @param size long The amount to read.
 * @return byte[] The bytes read.
 * @exception IOException if the input stream throws an exception.
 */
public byte[] readBytes(InputStream is, long size) throws IOException{
	return Streams.readBytes(is,size);
}
    /**
     * This method is used to read and return the byte data from a file.
     * @param f is the input File object to read
     * @return Byte Array with the file contents.
     * @throws IOException
     */
    public byte[] readFile(File f) throws IOException {
        return Files.readFully(f);
    }
/**
 * This function recursively deletes all files under the given root.
 *
 * @param d File The directory to clean.
 * @return boolean True indicating the clean was successful. False indicating
 * the clean was not successful.
 */
public static boolean rmDir(File d) throws IOException{
       return Files.rmrf(d);
}
    /**
 * This function deletes files under the given root.
 *
 * @param d File The directory to clean.
 * @param recurse, will recursively delete files and directories.
 * @return boolean True indicating the clean was successful. False indicating
 * the clean was not successful.
 */
public static boolean rmDir(File d, boolean recurse) throws IOException{
       if(d == null)
           return false;
       // Without recursion, a non-empty directory is not removed and delete returns false.
       if(recurse == false)
           return d.delete();
       String[] l = d.list();
       if(l != null){
           for(int i = 0; i < l.length; i++){
                // Child results are ignored. Only the final delete of d decides the return value,
                // unlike Files.rmrf, which stops at the first failure.
                rmDir(new File(d,l[i]), true);
           }
       }
       return d.delete();
}
    /**
     * This method is used to write the byte data from a file.  If the file exists
     * it will be over written.
     * @param f is the File to write
     * @param data is the byte data to write
     * @throws IOException
     */
    public void writeFile(File f, byte[] data) throws IOException{
        Files.write(f, data);
	}

}
