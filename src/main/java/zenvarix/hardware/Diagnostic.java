package zenvarix.hardware;

/**
 * One test of the hardware, run by a TestHarness. A critical test that fails fails the harness.
 */
public abstract class Diagnostic
{
	private String name;
	private boolean critical;
	private String errorMessage = "failed";

	public Diagnostic(String name)
	{
		this(name, false);
	}

	public Diagnostic(String name, boolean critical)
	{
		this.name = name;
		this.critical = critical;
	}

	public String getName()
	{
		return name;
	}

	public abstract boolean runTest();

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public boolean isCritical()
	{
		return critical;
	}
}
