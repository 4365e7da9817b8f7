package in.privevo.documentsigner.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *
 * @Usage Call the constructor with jobObjId, call cleanup after use
 * 1. Extract the contents into a temporary folder
 * 2. Provide method to list out the contained files
 * 3. Modified files are written into the output folder (see getOutputFile)
 * 4. Archive method compiles all the output files into a Zip file.
 * 5. Call cleanup to delete all temporary data
 */
public class ZipArchive {
    private File inputDir, outputDir;
    private int jobObjId;
    /**
     * Shared by all instances, so each archive created in this JVM gets a different number in its
     * directory names.
     */
    private static int count = 0;

    public File getOutputDir() {
        return outputDir;
    }

    public ZipArchive(int jobObjId, File file) throws IOException {
        count++;
        Random r = new Random();
        // Directory names are relative to the working directory. The random suffix is always eight
        // digits, from 10000000 to 29999999; for example, (1 + 1) * 10000000 + 345 gives 20000345.
        String inputDirName = "input_" + jobObjId + "_" + count + "_"
                + ((1 + r.nextInt(2)) * 10000000 + r.nextInt(10000000)),
                outputDirName = "output_" + jobObjId + "_" + count + "_"
                + ((1 + r.nextInt(2)) * 10000000 + r.nextInt(10000000));

        this.jobObjId = jobObjId;
        inputDir = new File(inputDirName);
        // Anything already at the chosen name is cleared first, so the new directory starts out
        // empty.
        if(inputDir.exists()) {
            if(inputDir.isDirectory()) {
                Files.walk(inputDir.toPath())
                        .map(Path::toFile)
                        .forEach(File::delete);

            } else {
                inputDir.delete();
            }
        }
        inputDir.mkdir();

        outputDir = new File(outputDirName);
        if(outputDir.exists()) {
            if(outputDir.isDirectory()) {
                Files.walk(outputDir.toPath())
                        .map(Path::toFile)
                        .forEach(File::delete);

            } else {
                outputDir.delete();
            }
        }
        outputDir.mkdir();
        extract(file);
    }

    private void extract(File zipFile) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = null;
            // The trailing separator means a sibling such as "input_..._2x" cannot pass the prefix
            // check below.
            String basePath = inputDir.getCanonicalPath() + File.separator;
            while ((entry = zipIn.getNextEntry()) != null) {
                File file = new File(inputDir, entry.getName());
                // An entry that resolves outside inputDir stops the whole extraction, and no later
                // entries are written.
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    zipIn.close();
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    int bytesRead;
                    byte[] buffer = new byte[2048];
                    while ((bytesRead = zipIn.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
    }

    /**
     * Sorted by file name, so files are processed in the same order on every run.
     */
    public File[] files() {
        File[] files = inputDir.listFiles();
        Arrays.sort(files, new Comparator<File>(){
            public int compare(File f1, File f2)
            {
                return f1.getName().compareTo(f2.getName());
            }
        });
        return files;
    }

    public void writeModifiedEntry(File file) {

    }

    /**
     * Only the top-level files of the output directory go in, under their bare names. The zip is
     * written to the working directory and named by jobObjId alone.
     */
    public File archive() throws IOException {
        File zipFile = new File("SignedPdfs_"+jobObjId+".zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        for(File ft : outputDir.listFiles()) {
            zos.putNextEntry(new ZipEntry(ft.getName()));

            FileInputStream fis = new FileInputStream(ft);
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, bytesRead);
            }
            zos.closeEntry();
            fis.close();

        }
        zos.close();
        return zipFile;
    }

    /**
     * Anything written here is picked up by archive().
     */
    public File getOutputFile(String filename) {
        return new File(getOutputDir(), filename);
    }

    /**
     * This also deletes the zip made by archive(), so that file must be used before calling this.
     */
    public void cleanup() throws IOException {
        // Delete the individual entries
        Files.walk(inputDir.toPath())
                .map(Path::toFile)
                .forEach(File::delete);
        inputDir.delete();

        // Delete the individual entries
        Files.walk(outputDir.toPath())
                .map(Path::toFile)
                .forEach(File::delete);
        outputDir.delete();

        new File("SignedPdfs_"+jobObjId+".zip").delete();
    }
}
