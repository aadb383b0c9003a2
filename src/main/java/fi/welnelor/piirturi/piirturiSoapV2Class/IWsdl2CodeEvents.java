/*
 * Callbacks for a request's lifecycle: start, end, a named result, or an exception.
 */
package fi.welnelor.piirturi.piirturiSoapV2Class;

public interface IWsdl2CodeEvents {
	public void Wsdl2CodeFinished(String MethodName, Object Data);
	public void Wsdl2CodeStartedRequest();
	public void Wsdl2CodeEndedRequest();
	public void Wsdl2CodeFinishedWithException(Exception ex);
}
