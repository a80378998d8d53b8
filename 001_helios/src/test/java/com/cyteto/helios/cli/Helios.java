package com.cyteto.helios.cli;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/** Runs helios in the tests: Main.execute with the given lines as stdin and its log captured. */
final class Helios {

  private Helios() {
  }

  /** Returns the exit code and the log of Main.execute( args ). */
  static String[] run( String stdin, String... args ) {
    StringWriter out = new StringWriter();
    LoggerContext context = (LoggerContext) LogManager.getContext( false );
    Appender appender = WriterAppender.createAppender(
        PatternLayout.newBuilder().withPattern( "%m%n" ).build(), null, out, "test", false, true );
    appender.start();
    context.getRootLogger().addAppender( appender );
    InputStream stdinBefore = System.in;
    System.setIn( new ByteArrayInputStream( stdin.getBytes( StandardCharsets.UTF_8 ) ) );
    try {
      return new String[] { String.valueOf( Main.execute( args ) ), out.toString() };
    } finally {
      System.setIn( stdinBefore );
      context.getRootLogger().removeAppender( appender );
    }
  }
}
