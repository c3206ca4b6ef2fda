package mic.app.gastosdiarios_clasico.google;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * OPERACIONES CON ARCHIVOS USANDO API RESTFUL.
 */
class DriveService {
	private static final String TAG = "DRIVE_API_REST";
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final String PLAIN_TEXT_MIME_TYPE = "text/plain";
	private final Drive driveClient;
	/**
	 * Every call below runs on this one thread, so requests from one instance execute one at a
	 * time in submission order. Any exception makes the returned Task fail.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	
	public DriveService(Drive driveClient) {
		this.driveClient = driveClient;
	}
	
	/**
	 * RENOMBRA LA CARPETA DE DRIVE. SOLO FUNCIONA CON CARPETA O DIRECTORIO.
	 * <p>
	 * SI REALIZA BIEN LA TAREA DEVUELVE EL ID.
	 */
	public final Task<String> renameFolder(String folderId, String name) {
		return Tasks.call(executor, () ->
		{
			// Only the name and folder MIME type are sent, so the other metadata of the folder is
			// left as it was.
			com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File()
					.setMimeType(FOLDER_MIME_TYPE)
					.setName(name);
			
			// Actualiza el registro y devuelve el nuevo archivo guardado. Si todo va bien el id es el mismo
			com.google.api.services.drive.model.File file = driveClient
					.files()
					.update(folderId, content)
					.execute();
			
			return file.getId();
		});
	}
	
	/**
	 * ELIMINA EL ARCHIVO DE DRIVE.
	 * <p>
	 * FUNCIONA CON ARCHIVOS O DIRECTORIOS.
	 */
	public final Task<Void> deleteFile(String fileId) {
		return Tasks.call(executor, () -> {
			// Elimina el archivo guardado
			driveClient
					.files()
					.delete(fileId)
					.execute();
			
			return null;
		});
	}
	
	/**
	 * CREA UN DIRECTORIO EN DRIVE.
	 * <p>
	 * DEVUELVE EL ID DEL DIRECTORIO CREADO, SI ALGO VA MAL DEVUELVE EL ERROR.
	 */
	public final Task<String> createFolder(String folderName) {
		return Tasks.call(executor, () ->
		{
			com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File()
					// Lo guarda en la raíz "My Drive"
					.setParents(Collections.singletonList("root"))
					.setMimeType(FOLDER_MIME_TYPE)
					.setName(folderName);
			
			// Guarda el archivo en Drive
			com.google.api.services.drive.model.File file = driveClient
					.files()
					.create(content)
					.execute();
			
			// Turns a null response into a failed Task instead of a null ID.
			if (file == null) {
				throw new IOException("Null result when requesting file creation.");
			}
			
			// returns the id to the file
			return file.getId();
		});
	}
	
	/**
	 * CREA UN ARCHIVO DENTRO DE UN DIRECTORIO EN DRIVE.
	 * <p>
	 * DEVUELVE EL ID DEL ARCHIVO CREADO, O NULL SI EL ARCHIVO LOCAL NO EXISTE.
	 */
	public final Task<String> createFile(String fileName, String filePath, String folderId) {
		return Tasks.call(executor, () ->
		{
			com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File()
					// Guarda el archivo en este directorio
					.setParents(Collections.singletonList(folderId))
					.setMimeType(PLAIN_TEXT_MIME_TYPE)
					.setName(fileName);
			
			File file = new File(filePath);
			
			// A missing local file completes the Task with null instead of failing it.
			if (!file.exists()) {
				Log.i(TAG, "File not found: " + file);
				return null;
			}
			
			FileContent mediaContent = new FileContent(PLAIN_TEXT_MIME_TYPE, file);
			
			// Guarda el archivo en Drive y devuelve su ID
			com.google.api.services.drive.model.File result = driveClient.files()
					.create(content, mediaContent)
					.execute();
			
			return result.getId();
		});
	}
	
	/**
	 * SOBREESCRIBE EL ARCHIVO ANTERIOR: LO BORRA Y CREA UNO NUEVO.
	 */
	public final Task<String> overwriteFile(String fileName, String filePath, String folderId, String fileId) {
		return Tasks.call(executor, () ->
		{
			// Crea uno nuevo
			com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File()
					// Guarda el archivo en este directorio
					.setParents(Collections.singletonList(folderId))
					.setMimeType(PLAIN_TEXT_MIME_TYPE)
					.setName(fileName);
			
			File file = new File(filePath);
			
			// A missing local file returns null before the old file is deleted.
			if (!file.exists()) {
				Log.i(TAG, "File not found: " + file);
				return null;
			}
			
			// Borra el archivo anterior
			driveClient
					.files()
					.delete(fileId)
					.execute();
			
			FileContent mediaContent = new FileContent(PLAIN_TEXT_MIME_TYPE, file);
			
			// Guarda el archivo en Drive y devuelve su ID
			com.google.api.services.drive.model.File result = driveClient.files()
					.create(content, mediaContent)
					.execute();
			
			return result.getId();
		});
	}
	
	/**
	 * LISTA LOS ARCHIVOS DE LA CARPETA.
	 * <p>
	 * DEVUELVE EL NOMBRE Y ID DE CADA ARCHIVO SI ALGO VA MAL DEVUELVE EL ERROR.
	 */
	public final Task<FileList> queryFiles(String folderId) {
		return Tasks.call(executor, () ->
				driveClient.files().list()
						.setQ("mimeType='" + PLAIN_TEXT_MIME_TYPE + "' and '" + folderId + "' in parents")
						.setSpaces("drive")
						.execute());
	}
	
	/**
	 * DEVUELVE UNA LISTA CON TODOS LOS DIRECTORIOS GUARDADOS EN DRIVE.
	 */
	public final Task<FileList> queryFolders() {
		return Tasks.call(executor, () -> {
			// There is no parent or spaces filter, so folders from anywhere the account can see
			// are listed. Only the first page is returned because no page token is followed.
			return driveClient.files().list()
					.setQ("mimeType='" + FOLDER_MIME_TYPE + "'")
					.execute();
		});
	}
	
	/**
	 * DESCARGA EL ARCHIVO DE DRIVE.
	 * <p>
	 * FUNCIONA SOLO CON ARCHIVOS. NO CON CARPERTAS O DIRECTORIOS.
	 */
	public final Task<Void> downloadFile(File outputFile, String fileId) {
		return Tasks.call(executor, () -> {
			// Abre el archivo local de destino
			try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
				// Descarga el contenido
				driveClient
						.files()
						.get(fileId)
						.executeMediaAndDownloadTo(fileOutputStream);
			}
			
			return null;
		});
	}
}
