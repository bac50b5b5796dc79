package app.sprite;

final class ErrorHolder {
   static Exception error;
   static String errorMessage;

   // keeps only the first reported error
   static void report(Exception exception, String message) {
      if(error == null) {
         error = exception;
         ErrorHolder.errorMessage = message;
      }

   }
}
