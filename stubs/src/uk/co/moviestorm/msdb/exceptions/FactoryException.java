// Stand-in for the Moviestorm member database's exception (the maker's server is not to be had).
package uk.co.moviestorm.msdb.exceptions;

public class FactoryException extends Exception
{
}
