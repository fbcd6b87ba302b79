package app.poseidon.datamodel;

import android.graphics.Color;

import app.poseidon.helpers.TemporaryDataRecord;
import app.poseidon.sensors.IPSensorItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartLogger {

    // Colores
    protected int[] colors = new int[]{Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.YELLOW, Color.rgb(200, 150, 0), Color.rgb(0, 210, 250)};

    /**
     * The cast makes the product long; 86400*31*1000 = 2,678,400,000 would overflow int.
     */
    private static long MONTH_IN_MS = (long) 86400 * 31 * 1000; // Mes de Gracia

    protected ArrayList<LoggerItem> loggerItems = new ArrayList<LoggerItem>();
    protected XYMultipleSeriesDataset dataSet;
    protected XYMultipleSeriesRenderer renderer;
    protected CfgManager cfgMgr;
    protected MemoryProtection memMgr;
    public long obsoletedSuccesful = 0;
    public long obsoletedFailed = 0;
    protected long lastCheck;
    protected int lastCheckCounter;
    protected StorageOptions storage = new StorageOptions();

    public ChartLogger(XYMultipleSeriesDataset mDataset, XYMultipleSeriesRenderer mRenderer, CfgManager mCfgMgr) {
        storage.determineStorageOptions();
        dataSet = mDataset;
        renderer = mRenderer;
        cfgMgr = mCfgMgr;
        memMgr = new MemoryProtection(this);
        lastCheck = 0;
        lastCheckCounter = 0;
    }

    // Get a color (index will be modulo the colors length)
    protected int getColor(int item) {
        return (colors[item % colors.length]);
    }

    // Get Sensor ID
    protected int SensorSignature(IPSensorItem data) {
        // Lookups compare only this int, so two sensors whose ID and URI hashes combine to the
        // same value share one LoggerItem.
        return (data.ID.hashCode() + data.IPSensor.URI.hashCode() * 31);
    }

    // Find if the sensor is on the array of loggers
    public LoggerItem FindSensor(IPSensorItem data) {
        int myHash = SensorSignature(data);
        for (LoggerItem newLogger : loggerItems) {
            if (newLogger.sensorID == myHash) return (newLogger);
        }
        return (null);
    }

    public XYSeries getSeries(IPSensorItem data) {
        int myHash = SensorSignature(data);
        for (LoggerItem newLogger : loggerItems) {
            if (newLogger.sensorID == myHash) return (newLogger.sensorSeries);
        }
        return (null);
    }

    // Añade dato/s al sensor
    public boolean AddSensorData(IPSensorItem data) {
        if (data.Demo) return (false);

        LoggerItem logger = FindSensor(data);
        if (logger == null) logger = AddSensorSeries(data);

        AddXYItem(logger, data);
        AddXYLog(logger, data);

        return (true);
    }

    // Añadir el sensor en la colección de sensores para pintar
    public LoggerItem AddSensorSeries(IPSensorItem data) {
        LoggerItem newLogger = FindSensor(data);
        if (newLogger != null) return (newLogger);

        newLogger = new LoggerItem();
        loggerItems.add(newLogger);
        newLogger.sensorID = SensorSignature(data);
        // -1000 marks "not set yet"; the MinTime < 0 and == -1000 checks elsewhere rely on it.
        newLogger.MaxTime = -1000;
        newLogger.MinTime = -1000;
        newLogger.MaxData = -1000;
        newLogger.MinData = -1000;
        newLogger.sensorSeries.setTitle(cfgMgr.sensorName(data));
        newLogger.sensorRenderers.setPointStyle(PointStyle.CIRCLE);
        newLogger.sensorRenderers.setFillPoints(true);
        newLogger.sensorRenderers.setLineWidth(2);
        newLogger.sensorRenderers.setColor(getColor(loggerItems.size() - 1));
        newLogger.fileName = data.getFileName();
        renderer.addSeriesRenderer(newLogger.sensorRenderers);
        dataSet.addSeries(newLogger.sensorSeries);

        // Must run after the item is added to loggerItems, because it locates it through
        // FindSensor. It also runs before the separator is appended, so this session's marker is
        // not read back as history.
        LoadLogForSeries(data);
        newLogger.sensorFileStream = null;

        if (storage.appDirectory != null) {
            File fileLog = new File(storage.appDirectory, newLogger.fileName);
            try {
                newLogger.sensorFileStream = new FileOutputStream(fileLog, true);
            } catch (Exception ex) {
                newLogger.sensorFileStream = null;
            }
        }

        // Opens a gap in both the file and the chart to mark a new session.
        AddSeparator(newLogger);
        return (newLogger);
    }

    /**
     * Builds a 12-byte disconnection record: the time as 8 big-endian bytes, then -9999 as 4
     * little-endian bytes (F1 D8 FF FF). A positive time leaves the first byte's high bit clear,
     * which is how the reader tells it from a short record.
     */
    private byte[] getEmptyRecord(long date) {
        byte[] output = new byte[12];

        for (int pos = 0; pos < 8; pos++) {
            output[pos] = (byte) (date >> (7 - pos) * 8);

        }

        int value = -9999;
        for (int pos = 8; pos < 12; pos++) {
            output[pos] = (byte) (value & 255);
            value >>= 8;
        }

        return (output);
    }

    // Añade separador
    private void AddSeparator(LoggerItem newLogger) {
        // Añadir al log
        XYSeries data = newLogger.sensorSeries;
        long time = cfgMgr.Activity.getTimeInms();
        if (newLogger.sensorFileStream != null) {
            try {
                newLogger.sensorFileStream.write(getEmptyRecord(time));
                newLogger.sensorFileStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //  Y éste lo pinta de forma asíncrona
        this.cfgMgr.Activity.postAddChartData(data, time, Double.MAX_VALUE); // Y = MAX = desconexión
    }

    // Pasar el valor de lectura
    private void AddXYItem(LoggerItem newLogger, IPSensorItem data) {
        XYSeries sensorData = newLogger.sensorSeries;
        double eventX = data.IPSensor.LastDate.getTime();
        if (newLogger.MinTime < 0) newLogger.MinTime = eventX;
        // Readings whose time is not newer than MaxTime are ignored, so repeated polls with the
        // same LastDate add no points.
        if (eventX <= newLogger.MaxTime) return;

        // Tiempo nuevo
        newLogger.MaxTime = eventX;

        // Comprobar error
        double Y = data.Value;
        if (data.IPSensor.isInError()) {
            // Error readings are drawn as the Double.MAX_VALUE gap marker and are neither logged
            // nor counted in min/max.
            Y = Double.MAX_VALUE;
        } else {
            // Evaluación
            if (Y > newLogger.MaxData || newLogger.MaxData == -1000) newLogger.MaxData = Y;
            if (Y < newLogger.MinData || newLogger.MinData == -1000) newLogger.MinData = Y;

            // Log de sensor
            if (newLogger.sensorFileStream != null) {
                try {
                    byte[] output = data.getByteRecord(newLogger.sensorLastTime);
                    newLogger.sensorFileStream.write(output);
                    newLogger.sensorFileStream.flush();

                    // Advanced only after a successful write, so the next record is based on the
                    // last time actually in the file.
                    newLogger.sensorLastTime = (long) eventX;
                } catch (IOException e) {
                }
            }
        }

        //  Y éste lo pinta de forma asíncrona
        cfgMgr.Activity.postAddChartData(sensorData, eventX, Y);
    }

    // Pasar el log del sensor
    private void AddXYLog(LoggerItem newLogger, IPSensorItem data) {
        if (data.TemporaryLog.size() == 0) return;
        // Entries more than 1 s ahead of now are not plotted and do not raise MaxTime, although
        // they were already allowed to lower MinTime.
        long maxTimeAllowed = cfgMgr.Activity.getTimeInms() + 1000;

        // When memory is not safe the temporary log is discarded unplotted, but it is still
        // cleared below.
        if (memMgr.IsMemorySafe()) {
            XYSeries sensorData = newLogger.sensorSeries;
            ArrayList<Long> Xs = new ArrayList<Long>();
            ArrayList<Double> Ys = new ArrayList<Double>();
            long date = -1;

            // Carga de información
            for (TemporaryDataRecord record : data.TemporaryLog) {
                // Evaluación
                if (record.Time < newLogger.MinTime) newLogger.MinTime = record.Time;
                if (record.Time > maxTimeAllowed) continue;
                if (record.Time > newLogger.MaxTime) newLogger.MaxTime = record.Time;

                // Stored in tenths: 235 becomes 23.5. A raw -9999 means disconnection.
                double Y = record.Value / 10.0;
                if (record.Value == -9999)
                    Y = Double.MAX_VALUE;
                else {
                    if (Y > newLogger.MaxData || newLogger.MaxData == -1000) newLogger.MaxData = Y;
                    if (Y < newLogger.MinData || newLogger.MinData == -1000) newLogger.MinData = Y;
                }

                // Crear registros
                if (date == -1) {
                    // Gap points 500 ms before the first entry and 200 ms after the latest one
                    // keep this batch a separate line segment.
                    Xs.add(record.Time - 500);
                    Ys.add(Double.MAX_VALUE);
                }
                Xs.add(record.Time);
                Ys.add(Y);
                date = (record.Time > date) ? record.Time : date;
            }
            if (date > -1) {
                Xs.add(date + 200);
                Ys.add(Double.MAX_VALUE);
            }

            //  Cargarlo en el gráfico asíncronamente
            cfgMgr.Activity.postAddChartSeries(sensorData, Xs, Ys);
        }

        // Borrar temporal
        data.TemporaryLog.clear();
        data.TemporaryLog.trimToSize();
    }

    // Modificar el nombre de un sensor
    public boolean UpdateSensorName(IPSensorItem data) {
        LoggerItem newLogger = FindSensor(data);
        if (newLogger == null) return (false);

        newLogger.sensorSeries.setTitle(cfgMgr.sensorName(data));

        return (true);
    }

    // Devolver el rango de máximos y mínimos
    public double[] getDataRange() {
        // With no loggers this returns {-1000, -1000, 1000, -1000}.
        double MinTime = -1000;
        double MaxTime = -1000;
        double MinData = 1000;
        double MaxData = -1000;
        for (LoggerItem newLogger : loggerItems) {
            if (newLogger.MinTime < MinTime || MinTime == -1000) MinTime = newLogger.MinTime;
            if (newLogger.MaxTime > MaxTime) MaxTime = newLogger.MaxTime;
            if (newLogger.MinData != -1000 && (newLogger.MinData < MinData || MinData == 1000)) MinData = newLogger.MinData;
            if (newLogger.MaxData > MaxData) MaxData = newLogger.MaxData;
        }
        return (new double[]{MinTime, MaxTime, MinData, MaxData});
    }

    // Devolver el rango de máximos y mínimos
    public double[] getDataRange(IPSensorItem data) {
        LoggerItem newLogger = FindSensor(data);
        if (newLogger == null) return (null);
        return (new double[]{newLogger.MinTime, newLogger.MaxTime, newLogger.MinData, newLogger.MaxData});
    }

    // Borrar un sensor
    public boolean RemoveSensorSeries(IPSensorItem data) {
        LoggerItem newLogger = FindSensor(data);
        if (newLogger == null) return (false);

        newLogger.sensorSeries.clear();
        renderer.removeSeriesRenderer(newLogger.sensorRenderers); // elimina de la lista de colores
        dataSet.removeSeries(newLogger.sensorSeries); // elimina de la lista de series

        if (newLogger.sensorFileStream != null) {
            try {
                newLogger.sensorFileStream.close();
            } catch (Exception ex) {
            }
        }

        return (loggerItems.remove(newLogger)); // elimina del listado de loggers
    }

    // Cerrar los loggers
    public void closeLoggers() {
        for (LoggerItem newLogger : loggerItems) {
            try {
                if (newLogger.sensorFileStream != null) newLogger.sensorFileStream.close();
            } catch (IOException e) {
            }
        }
    }

    // Cargar el log de sensor y pintarlo en la gráfica
    public boolean LoadLogForSeries(IPSensorItem data) {
        boolean sensorPresent = false;

        // Carga el logger del sensor
        LoggerItem newLogger = FindSensor(data);
        if (newLogger == null) return (sensorPresent);

        // Establece el rango máximo
        long currentTime = cfgMgr.Activity.getTimeInms();
        // The window is 31 days, halved when memory is not safe and quartered when it is critical
        // (669,600,000 ms = 7.75 days).
        long beforeTime = -1;
        long timeBoundary = MONTH_IN_MS;

        // Protección de memoria
        if (memMgr.IsMemoryCritical())
            timeBoundary /= 4;
        else if (!memMgr.IsMemorySafe()) timeBoundary /= 2;

        // Calcula el rango que luego cortará
        currentTime -= timeBoundary;

        ArrayList<Long> Xs = new ArrayList<Long>();
        ArrayList<Double> Ys = new ArrayList<Double>();
        XYSeries seriesData = newLogger.sensorSeries;

        // Abrir el log si existe
        File fileLog = new File(storage.appDirectory, data.getFileName());
        // Abrir el stream; it is closed however the read ends
        try (FileInputStream fileStream = new FileInputStream(fileLog)) {

            long date = 0;

            // Each record starts with a control byte. If its high bit is set, the record is a
            // short one: 7 + 24 bits of big-endian delta added to the previous date. Otherwise it
            // is an 8-byte big-endian absolute date. Either way a 4-byte little-endian value
            // follows. A truncated header ends the read.
            while (true) {
                int oData = 0;
                long value;

                // Leer byte de control
                long newControl = fileStream.read();
                if (newControl == -1) break;

                // Evaluar si se trata de registro de 8 bytes o 4
                if ((newControl & 0x80) > 0) {
                    value = newControl & 0x7F;
                    for (int loop = 0; loop < 3; loop++) {
                        oData = fileStream.read();
                        if (oData == -1) break;
                        value = value << 8 | (oData & 255);
                    }
                    // El registro corto guarda la diferencia con la fecha anterior
                    date += value;
                    if (oData == -1) break;
                } else {
                    date = newControl;
                    for (int loop = 0; loop < 7; loop++) {
                        oData = fileStream.read();
                        if (oData == -1) break;
                        date = date << 8 | (oData & 255);
                    }
                    if (oData == -1) break;
                }

                // Valor
                int vXdata = 0;
                for (int offset = 0; offset < 4; offset++) {
                    oData = fileStream.read();
                    if (oData == -1) break;
                    vXdata |= (oData & 255) << offset * 8;
                }
                // A value cut off by the end of the file is no reading
                if (oData == -1) break;

                // Si la primera es más baja no se incluye
                if (date < currentTime && beforeTime == -1) continue;

                // Fuera de rango sólo se mantienen las desconexiones
                if (date < currentTime) {
                    if (vXdata != -9999)
                        continue;
                    else
                        date = beforeTime + 200;
                }

                // Evaluación
                if (newLogger.MinTime > date || newLogger.MinTime < 0) newLogger.MinTime = date;
                if (newLogger.MaxTime < date) newLogger.MaxTime = date;

                if (vXdata == -9999) {
                    // Disconnection markers before any real reading are dropped, so the chart
                    // never opens with a gap.
                    if (sensorPresent) {
                        Xs.add(date);
                        Ys.add(Double.MAX_VALUE);
                    }
                } else {
                    double vYdata = vXdata / 10.0;

                    // Cargar en la serie
                    Xs.add(date);
                    Ys.add(vYdata);

                    // Evaluación
                    if (newLogger.MinData > vYdata || newLogger.MinData == -1000)
                        newLogger.MinData = vYdata;
                    if (newLogger.MaxData < vYdata) newLogger.MaxData = vYdata;

                    sensorPresent = true;
                    beforeTime = date;
                }

                // Si está lleno enviarlo
                if (Xs.size() >= 1000) {
                    cfgMgr.Activity.postAddChartSeries(seriesData, Xs, Ys);

                    Xs = new ArrayList<Long>();
                    Ys = new ArrayList<Double>();
                }
            }

            // El último bloque
            if (Xs.size() > 0) cfgMgr.Activity.postAddChartSeries(seriesData, Xs, Ys);

            // por si acaso
        } catch (Exception eM) {
            // A missing or unreadable file only prints the trace. Batches already posted stay on
            // the chart.
            eM.printStackTrace();
        }

        // True only if at least one real (non-disconnection) reading was loaded.
        return (sensorPresent);
    }

    // Echar atrás el registro de log si no hay memoria suficiente
    public void checkMemoryAllocation() {
        // Critical memory is 60% or more, safe is 50% or less, so critical always halves twice:
        // the same 7.75-day window as on load.
        long currentTime = cfgMgr.Activity.getTimeInms();
        long timeBoundary = MONTH_IN_MS;

        // Según memoria reserva
        if (!memMgr.IsMemorySafe()) timeBoundary /= 2;

        // critico reduce el rango
        if (memMgr.IsMemoryCritical()) timeBoundary /= 2;

        // Calcula el rango fuera del cual se quitarán los datos
        currentTime -= timeBoundary;

        // Recorrer la serie y borrar los datos que sean menores al rango establecido
        for (int loop = 0; loop < loggerItems.size(); loop++) {
            cfgMgr.Activity.postTrimRecords(loggerItems.get(loop), currentTime);
        }
    }

    // Cortar los datos en X
    public boolean cutRecord(LoggerItem newLogger, long date) {
        int position = 0;
        int count = newLogger.sensorSeries.getItemCount(); // tamaño inicial

        //borrar desde el más antiguo al más reciente todas las posiciones que sean menores a la fecha pedida
        try {
            while (position < newLogger.sensorSeries.getItemCount()) {
                if (newLogger.sensorSeries.getX(position) < date) {
                    // Removing at the same index shifts the next item into place. The first
                    // exception stops trimming and counts as one failure.
                    newLogger.sensorSeries.remove(position); // si es < se borra y position no cambia
                    obsoletedSuccesful++;
                } else
                    position++;
            }
        }
        catch (Exception ex) {
            obsoletedFailed++;
            ex.printStackTrace();
        }

        // Count was taken before trimming, so this reports whether anything was removed.
        return (count != newLogger.sensorSeries.getItemCount());
    }

    // Reescribir los logs con la información mantenida en memoria
    public void refreshLogs() {
        for (int loop = 0; loop < loggerItems.size(); loop++)
            cfgMgr.Activity.postRefreshLog(loggerItems.get(loop));
    }

    // Actualizar un log concreto
    public void refreshLog(LoggerItem newLogger) {
        byte[] output;
        byte[] small = new byte[8];
        byte[] large = new byte[12]; // 8 bytes de fecha + valor int de 4 bytes

        // Realiza la copia del fichero, con la información existente
        try {
            // Si el stream está abierto hay que cerrarlo
            if (newLogger.sensorFileStream != null) newLogger.sensorFileStream.close();
            newLogger.sensorFileStream = null;

            // Borra el log y lo duplica
            File fileLog = new File(storage.appDirectory, newLogger.fileName);
            File newLog = new File(storage.appDirectory, newLogger.fileName.concat(".bak"));
            fileLog.renameTo(newLog);

            // Re-Crea los ficheros y saca la información del anterior
            fileLog = new File(storage.appDirectory, newLogger.fileName);

            try {
                newLogger.sensorFileStream = new FileOutputStream(fileLog, true);
            } catch (Exception ex) {
                newLogger.sensorFileStream = null;
                return;
            }

            // Obtiene el valor de la última fecha guardada
            long lastValue = -1;

            // Recorre los ítems y los guarda
            for (int count = 0; count < newLogger.sensorSeries.getItemCount(); count++) {
                // Obtiene los registros
                long date = (long) newLogger.sensorSeries.getX(count);
                long delta = date - lastValue;
                double yValue = newLogger.sensorSeries.getY(count);
                // Gap points are written back as -9999; others are rounded tenths: 23.46 is saved
                // as 235.
                int value = (int) (yValue == Double.MAX_VALUE ? -9999 : Math.round(yValue * 10));

                // Toma el registro normal o chico
                int index;
                if (lastValue != -1 && delta <= 0x40000000) {
                    output = small;
                    delta |= 0x80000000;
                    int pos = 0;
                    for (; pos < 4; pos++) {
                        output[pos] = (byte) (delta >> (3 - pos) * 8);
                    }
                    index = 4;
                } else {
                    // Same 8-byte big-endian date layout that getEmptyRecord writes and
                    // LoadLogForSeries reads.
                    output = large;
                    int pos = 0;
                    for (; pos < 8; pos++) {
                        output[pos] = (byte) (date >> (7 - pos) * 8);
                    }
                    index = 8;
                }

                // Guarda el valor del int
                for (int pos = index; pos < index + 4; pos++) {
                    output[pos] = (byte) (value & 255);
                    value >>= 8;
                }

                // Escribe al stream
                newLogger.sensorFileStream.write(output);
            }

            // Vuelca el stream
            newLogger.sensorFileStream.flush();
            // The file now ends with the series' last point, which may be a gap, so the next
            // reading is written with its absolute date.
            newLogger.sensorLastTime = -1;
        } catch (IOException e) {
            // A null stream makes later writes skip logging, since every writer checks for null.
            newLogger.sensorFileStream = null;
        } catch (Exception ex) {
            newLogger.sensorFileStream = null;
        }
    }

    // Cuantas series hay
    public int logSeries() {
        return (loggerItems.size());
    }

    // Donde se encuentra el log
    public int logPosition(LoggerItem newLogger) {
        return (loggerItems.indexOf(newLogger));
    }

    // Iniciar el check de memoria y logs
    public void StartMemCheck() {
        memMgr.StartCheck();
    }

    // Parar el check de memoria y logs
    public void StopMemCheck() {
        memMgr.StopCheck();
    }
}
