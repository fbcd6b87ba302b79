package app.poseidon.datamodel;

import android.graphics.Color;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;
import org.xmlpull.v1.XmlSerializer;

// Clase que controla el pintado de cada sensor
public class LoggerItem {
    // Datos del sensor
    public int sensorID = -1;

    // Para el gráfico
    public int[] colors = new int[]{Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.YELLOW, Color.rgb(200, 150, 0), Color.rgb(0, 210, 250)};
    /**
     * The title "Sensor" is replaced by ChartLogger with the configured sensor name.
     */
    public XYSeries sensorSeries = new XYSeries("Sensor", 0);
    public XYSeriesRenderer sensorRenderers = new XYSeriesRenderer();

    // Para el log de sensor
    public long sensorLastTime = -1;
    /**
     * Append stream for this sensor's log. Null means nothing is written. ChartLogger opens and
     * closes it.
     */
    public FileOutputStream sensorFileStream = null;
    /**
     * -1000 means no data yet. getSpan and getLastUpdate return 0 while MaxTime is negative.
     */
    public double MaxData = -1000;
    public double MinData = -1000;
    public double MaxTime = -1000;
    public double MinTime = -1000;

    // Nombre
    public String fileName;

    // Calcular el período de datos
    public double getSpan() {
        return (MaxTime < 0) ? 0 : MaxTime - MinTime;
    }

    // Número de líneas
    public int getCount() {
        return (sensorSeries.getItemCount());
    }

    // Tiempo máximo
    public double getLastUpdate() {
        return (MaxTime < 0 ? 0 : MaxTime);
    }

    // Exporta el XMl del log
    public boolean exportXMLLog(File fileLog) {
        // Crear para work; closed however the export ends
        try (FileOutputStream writer = new FileOutputStream(fileLog)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(writer, "UTF-8");
            xml.startDocument("UTF-8", true);

            // Cabecera
            xml.startTag("", "Values");
            // Header time uses the device's default locale format.
            xml.attribute("", "Time", new Date().toLocaleString());
            xml.attribute("", "Count", String.valueOf(getCount()));

            // Registros
            for (int loop = 0; loop < getCount(); loop++) {
                xml.startTag("", "Item");
                xml.attribute("", "Time", String.valueOf(sensorSeries.getX(loop)));
                // Gap points are exported as the text form of Double.MAX_VALUE.
                xml.attribute("", "Value", String.valueOf(sensorSeries.getY(loop)));
                xml.endTag("", "Item");
            }
            xml.endTag("", "Values");
            xml.endDocument();

            // Cerrar
            xml.flush();
            writer.flush();
            return (true);
            // por si acaso
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            return (false);
        }
    }
}
