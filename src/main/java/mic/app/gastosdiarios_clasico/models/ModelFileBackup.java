package mic.app.gastosdiarios_clasico.models;

/** One backup file found in a cloud folder: its name, the date read from the name and its type label. */
public class ModelFileBackup {

    private final String fileName;
    private final String fileDate;
    private final String fileFormat;

    /** The last argument is an icon slot that callers pass as 0; nothing reads it. */
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, int resource) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileFormat() {
        return fileFormat;
    }
}
