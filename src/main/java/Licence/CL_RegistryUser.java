package Licence;

public class CL_RegistryUser
{
	/**
	 * This program has no licence registration: every run is a trial run.
	 */
	public static final boolean isLicenceOK = false;
}
