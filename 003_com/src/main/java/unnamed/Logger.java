/*
 * Sets a numeric log level from the Logger-Level property once, when the class loads, and builds
 * one shared instance. That instance may be of a class named by another property. Level 1 prints
 * nothing, 2 prints errors, 3 adds warnings and 4 adds info. A missing or unrecognized value gives
 * 4. Messages go to standard output with a bracketed prefix.
 */
package unnamed;

import com.garmin.obn.client.sys.LoggerConfig;
import com.garmin.obn.client.sys.SystemProperties;

/**
 * single point of logging. the logger class can be replaced through a system property.
 */
public final class Logger {
    
    // 1 disabled, 2 error, 3 warn, 4 info, 5 debug
    private static int level = 0;
    
    /**
     * level is declared above instance, so its zero initializer runs first and the value
     * createLogger assigns is kept.
     */
    private final static Logger instance = createLogger();
    

    private static Logger createLogger() {
        String levelStr = SystemProperties.getValue("Logger-Level");      

        if (null == levelStr) {
            level = 4;
        }
        else if (levelStr.equals("disabled")) {
            level = 1;
        }
        else if (levelStr.equals("debug")) {
            level = 5;
        }        
        else if (levelStr.equals("info")) {
            level = 4;
        }       
        else if (levelStr.equals("warn")) {
            level = 3;
        }
        else if (levelStr.equals("error")) {
            level = 2;
        }  
        else {
            level = 4;
        }
        
        // Any Throwable falls back to a plain Logger, for example an unset or unloadable class
        // name or a class that is not a Logger.
        try 
        {   
            String loggerClassName = SystemProperties.getValue(LoggerConfig.LOGGER_CLASS_PROPERTY);
            Class loggerClass = Class.forName(loggerClassName);
            return (Logger) loggerClass.newInstance();
        } 
        catch (Throwable t) {
            // fall back to the default logger
        }
        return new Logger();
    }
    
    public static boolean isWarnEnabled ( int category ) {
        if (level >= 3) {
          return true;
        }
        return false;
      }
    
    public void info( String msg ) {
      
      if (level >= 4) {
          String output = "[Info] " + msg;
          System.out.println(output);
      }
    }

    
    public void warn( String msg ) {

      if (level >= 3) {
          String output = "[Warn] " + msg;
          System.out.println(output);
      }
    }
    
    public void error( String msg ) {

      if (level >= 2) {
          String output = "[Error] " + msg;
          System.out.println(output);
      }
    }
    
    /**
     * Every caller shares the one instance built during class initialization.
     */
    public static Logger getInstance() {
        return instance;
    }
}
