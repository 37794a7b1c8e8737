package com.evrivex.scannerapp.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Backs up and restores one SQLite file on the user's Drive, matched by the name in databaseName
 * and the SQLite MIME type.
 */
public class DriveBackup {
    private final Drive drive;
    private final String databaseName = "appnitech.db";
    private final String mimeType = "application/x-sqlite3";
    String fileId="";
    /**
     * A single-thread executor runs uploads and downloads one at a time, so the shared fileId
     * field is never touched by two calls at once.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveBackup(Drive driveService) {
        drive = driveService;
    }
    /**
     * Returns "-1" when no matching file exists, and "" once the backup has replaced the file at
     * localPath; a failed download throws and leaves that file as it was.
     */
    private String downloadDatabase(String localPath) throws IOException {
        // The field is reset so that an id kept from an earlier call is not downloaded.
        fileId="";
        String pageToken = null;
        do{
            FileList fileList = drive.files().list()
                    .setQ("mimeType='" + mimeType + "'")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();
            // An empty page ends the search early, and further pages are not requested.
            if(fileList!=null && fileList.getFiles().size() > 0){

                for (File file : fileList.getFiles()) {
                    System.out.printf("Found file: %s (%s)\n",
                            file.getName(), file.getId());
                    if (file.getName().equals(databaseName)) {
                        fileId = file.getId();
                        // The break only leaves the for loop, so later pages are still listed; the
                        // last matching name found wins.
                        break;
                    }
                }
            }else{
                break;
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        try{
            if(fileId.equals("")){
                return "-1";
            }
            java.io.File file = new java.io.File(localPath);
            // The backup is written next to the local file and replaces it only once complete.
            java.io.File download = new java.io.File(localPath + ".download");
            try (OutputStream outputStream = new FileOutputStream(download)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
            if(!download.renameTo(file)) throw new IOException("Could not replace " + localPath);
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        return "";
    }
    private String uploadDatabase(String name,java.io.File localFile) throws IOException {
        // The field is reset because it keeps the id from an earlier call, which would otherwise
        // send a stale id to delete.
        fileId="";
        String pageToken = null;
        do{
            FileList fileList = drive.files().list()
                    .setQ("mimeType='" + mimeType + "'")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : fileList.getFiles()) {
                System.out.printf("Found file: %s (%s)\n",
                        file.getName(), file.getId());
                if(file.getName().equals(databaseName)){
                    fileId=file.getId();
                    break;
                }
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        // The new file is created in the Drive root under the given name, not databaseName, so a
        // later search only finds it when the two are equal.
        File metadata = new File()
                .setParents(Collections.singletonList("root"))
                .setMimeType(mimeType)
                .setName(name);
        FileInputStream fis = new FileInputStream(localFile);
        InputStreamContent mediaContent = new InputStreamContent(mimeType,fis);

        File created = null;
        if(fileId.equals("")){
            created = drive.files().create(metadata, mediaContent).execute();
        }else{
            // replace the existing backup with the new one, which is stored first
            created = drive.files().create(metadata, mediaContent).execute();
            drive.files().delete(fileId).execute();
        }
        if (created == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return created.getId();
    }

    /**
     * Both tasks run on the single-thread executor, so a download queued after an upload waits for
     * it to finish.
     */
    public Task<String> downloadAsync(String localPath) {
        return Tasks.call(executor, () -> downloadDatabase(localPath));
    }
    public Task<String> uploadAsync( String name,java.io.File localFile) {
        return Tasks.call(executor, () -> uploadDatabase(name,localFile));
    }

}
