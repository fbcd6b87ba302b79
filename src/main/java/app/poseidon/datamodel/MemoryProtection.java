package app.poseidon.datamodel;

import java.util.Calendar;

// Protección para la memoria
public class MemoryProtection {
    private MemoryCheckThread memThread;
    private long maxMemory = 67108864; // 64Mb
    private long freeMemory;
    private long totalMemory;
    private long appMemory = 2097152; // 2Mb de memoria dejada para la app, como margen de seguridad
    private boolean SAFE;
    private boolean MAXIMUM;
    private static long MAX_MEMORY_SAFE_PERCENT = 50;
    private static long MAX_MEMORY_ALLOC_PERCENT = 60;
    private ChartLogger logger;

    // Constructor
    public MemoryProtection(ChartLogger chartLogger) {
        logger = chartLogger;
        memThread = new MemoryCheckThread();
    }

    // Memoria total y libre de la máquina virtual, en bytes
    private void loadMemoryInfo() {
        Runtime info = Runtime.getRuntime();
            long allocatedMemory = (freeMemory = info.freeMemory()); // libre
            totalMemory = info.totalMemory();

            allocatedMemory = totalMemory - allocatedMemory; // usado

            // Máximo
            SAFE = (allocatedMemory * 100) <= ((maxMemory - appMemory) * MAX_MEMORY_SAFE_PERCENT);
            MAXIMUM = (allocatedMemory * 100) >=  ((maxMemory - appMemory) * MAX_MEMORY_ALLOC_PERCENT);
    }

        /**
         * Each call re-reads the runtime, so a Safe and a Critical call can see different figures.
         */
        public boolean IsMemorySafe() {
            loadMemoryInfo();

            return (SAFE);
        }

        public boolean IsMemoryCritical() {
            loadMemoryInfo();

            return (MAXIMUM);
        }

        // Hora en milisegundos al siguiente 01 AM
        private long msTimeToNext1AM() {
            Calendar cal = Calendar.getInstance();

            if (cal.get(Calendar.HOUR_OF_DAY) >= 1)
                cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);

            return (cal.getTimeInMillis());
        }

        // Iniciar la obtención de información de memoria
        public void StartCheck() {
            // A thread that has ended, or is ending after StopCheck, can't start again: a new one
            // takes its place.
            if (memThread.finished || !memThread.isAlive()) {
                memThread = new MemoryCheckThread();
                memThread.start();
            }
        }

        // Parar la obtención de información de memoria
        public void StopCheck() {
            // The flag is set before the interrupt so the loop stops whether it is waiting or
            // mid-pass.
            memThread.finished = true;
            memThread.interrupt();
        }

        // Hilo que gestiona la espera
        private class MemoryCheckThread extends Thread {
            private boolean finished;

            // Constructor
            public MemoryCheckThread() {
                finished = false;
            }

            public void run() {
                long timeToRefreshLogs = msTimeToNext1AM();
                while (true) {
                    try {
                        // Lapso para la siguiente ejecución (memoria segura)
                        long delay;
                        // Checks every hour when safe, every 10 minutes when low and every minute
                        // when critical.
                        if (IsMemorySafe()) delay = 3600000;

                        // Memoria baja
                        else if (!IsMemoryCritical()) delay = 600000;

                        // Si la memoria es crítica se reduce el lapso de comprobación a 1 minuto
                        else delay = 60000;

                        // Mirar si se necesita borrar registros
                        logger.checkMemoryAllocation();

                        // Si es la hora de salvar ordena el rework de log
                        if (Calendar.getInstance().getTimeInMillis() > timeToRefreshLogs) {
                            logger.refreshLogs();
                            // Rescheduled only after a refresh, so the logs are rewritten once per
                            // day.
                            timeToRefreshLogs = msTimeToNext1AM();
                        }

                        // Esperar
                        if (!finished) {
                            synchronized (this) {
                                wait(delay);
                            }
                        } else
                            break;
                    } catch (InterruptedException e) {
                        finished = true;
                    }

                    if (finished) break;
                }
            }
        }
}
