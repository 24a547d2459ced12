/*
 * Represents an outcome as a plain Object: a success is the value itself, and a failure is wrapped
 * in a Failure holder. constructorImpl returns its argument unchanged. exceptionOrNull and
 * isFailure tell the two cases apart with an instanceof test on Failure.
 */
package k4;

import java.io.Serializable;

public abstract class Result implements Serializable {
  public static final Companion Companion = new Companion(null);

  public static final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable th) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(th, "exception");
      this.exception = th;
    }

    /**
     * Two failures are equal when their exceptions are equal, so hashCode delegates to the
     * exception to stay consistent with this.
     */
    public boolean equals(Object other) {
      return (other instanceof Failure) && kotlin.jvm.internal.Intrinsics.areEqual(this.exception, ((Failure) other).exception);
    }

    public int hashCode() {
      return this.exception.hashCode();
    }

    public String toString() {
      return "Failure(" + this.exception + ')';
    }
  }

  public static final class Companion {
    private Companion(){}
    public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }
  }

  public static Object constructorImpl(Object obj) {
    return obj;
  }

  public static final Throwable exceptionOrNull(Object obj) {
    return obj instanceof Failure ? ((Failure) obj).exception : null;
  }

  public static final boolean isFailure(Object obj) {
    return obj instanceof Failure;
  }

}
