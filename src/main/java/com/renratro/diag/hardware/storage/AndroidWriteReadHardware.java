/*
 * Checks storage by writing a string to filePath/filename, reading it back and deleting the file,
 * then handing the read text or an error message to the listener. Everything runs synchronously
 * inside start, and the listener is kept only until one result is sent or stop clears it.
 */
package com.renratro.diag.hardware.storage;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class AndroidWriteReadHardware implements WriteReadHardware {

    private final String filePath;
    private final String filename;
    private Action1<Result<String>> listener;

    AndroidWriteReadHardware(String filePath, String filename) {
        this.filePath = filePath;
        this.filename = filename;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public void start(String writeString, Action1<Result<String>> listener) {
        this.listener = listener;
        File diagFile = new File(this.filePath, this.filename);
        // The read runs through flatMap, so a failed write skips it; the success and failure
        // handlers both delete the file.
        Result<Boolean> createAndWriteFileAndResult = createWriteFile(diagFile, writeString);

        sendResult(createAndWriteFileAndResult
                .flatMap(isCreateAndWrite->readFile(diagFile))
                .onSuccess(writtenFileString-> deleteFile(diagFile))
                .onFailure(failure-> deleteFile(diagFile)));
    }

    @Override
    public void stop() {
        listener = null;
    }

    private Result<Boolean> createWriteFile(File file, String writeString) {
        // FileWriter truncates an existing file, so a file left from an earlier run is
        // overwritten, not appended to.
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(writeString);
            fileWriter.flush();
            return Result.success(true);
        } catch (IOException e) {
            if(e.getMessage() != null)
                return Result.failure(e.getMessage());
            else
                return Result.failure("Could not able to write to the file");
        }
    }

    private Result<String> readFile(File file) {
        try (FileReader fileReader = new FileReader(file)) {

            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();
            String nextLine;

            // readLine drops line terminators and lines are joined without a separator, so writing
            // "a\nb" reads back as "ab".
            while ((nextLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(nextLine);
            }

            bufferedReader.close();
            return Result.success(stringBuilder.toString());
        } catch (IOException e) {
            if(e.getMessage() != null)
                return Result.failure(e.getMessage());
            else
                return Result.failure("Could not able to read the file");
        }
    }

    private boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Clearing the listener makes each start deliver at most one result; after stop has nulled it,
     * the result is dropped.
     */
    private void sendResult(Result<String> result) {
        if(listener != null) {
            listener.execute(result);
            listener = null;
        }
    }
}
