package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.AnalyticFunction;
import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;

/**
 * Class which represents an analytic function, and is able to generate itself either to an TES or a SQL form.
 * It has arguments, and functional attributes, but also partition attributes and order by ones
 */
public class AnalyticFunctionImpl implements AnalyticFunction {

  /**
   * Function name
   */
  private String functionName = null;

  /**
   * Function id
   */
  private short functionId = -1;

  /**
   * AnalytiFunction arguments
   */
  private ArrayList arguments = null;

  /**
   * List of variables used in the partition by clause
   */
  private ArrayList partitionByVariables = null;

  /**
   * List of variables used in the order by clause
   */
  private ArrayList orderByVariables = null;

  /**
   * the ordering for each order by clause attribute
   */
  private ArrayList orderByOrder = null;

  /**
   * Contains the result type for this function
   */
  private int resultType = -1;

  /**
   * The position of this function in the projection cluase of the query.
   */
  private int positionInProjection = -1;

  /**
   * Creates an AnalyticFunction with the specified function
   * @pre functionName != null
   * @param functionName the function name
   */
  public AnalyticFunctionImpl(String functionName) {
    // The id is looked up once here and kept; duplicates copy it rather than looking it up again,
    // and equals and hashCode compare the id, not the name.
    this.functionName = functionName;
    functionId = AnalyticFunctionRepository.getFunctionId(functionName);

    // Arguments always start as an empty list, while the partition and order by lists stay null
    // until their first element is added.
    arguments = new ArrayList();
  }

  /**
   * Private constructor used for duplication
   */
  private AnalyticFunctionImpl(String functionName, short functionId) {
	  this.functionName = functionName;
	  this.functionId = functionId;
	  
	  arguments = new ArrayList();
  }

  /**
   * Add an argument to the list
   */
  public void addArgument(Node argument) {
    arguments.add(argument);
  }

  /**
   * Set an argument to a new value at a given position in the arguments list.
   * @pre argument != null and index < arguments.size()
   * @param index the index index the arguments list at which to set the new argument
   * @param argument the new argument
   * @throws IndexOutOfBoundsException in case the index argument is not valid
   */
  public void setArgument(int index, Node argument) {
    arguments.set(index, argument);
  }

  /**
   * Add a variable used in the partition by clause
   * @param v the Value node containing the String to use in partition by
   */
  public void addPartitionVariable(Node v) {
    // Lazy creation lets getPartitionByAttributesCount report 0 and toString omit the PARTITION BY
    // clause when no variable was ever added.
    if (partitionByVariables == null) {
      partitionByVariables = new ArrayList();
    }
    partitionByVariables.add(v);
  }

  /**
   * Replaces an existing partition by variable in the list
   * @param index the position where to place the new partition node
   * @param v the Node used to replace the existing variable
   * @throws IndexOutOfBoundsException if the index is not a position in the partitionByVariables list
   */
  public void setPartitionNode(int index, Node v) {
    // Throws NullPointerException, not IndexOutOfBoundsException, if no partition variable was
    // ever added, since the list is still null.
    partitionByVariables.set(index, v);
  }

  /**
   * Add an attribute used in the order by clause
   * @param v the Value node containing the String to use in order by
   * @param order the order for this attribute
   */
  public void addOrderByVariable(Node v, boolean order) {
    if (orderByVariables == null) {
      // Both lists are created together so orderByOrder stays the same length as orderByVariables;
      // index i in one matches index i in the other.
      orderByVariables = new ArrayList();
      // create this list in any case
      orderByOrder = new ArrayList();
    }
    orderByVariables.add(v);
    // The flag is true for ascending order, as read back by getAnalyticOrderByAscending.
    orderByOrder.add(new Boolean(order));
  }

  /**
   * Replaces an existing variable from the order by clause
   * @param index the position where to place the new order node
   * @param v the Node used to replace the existing node
   * @throws IndexOutOfBoundsException if the index is not a position in the orderByVariables list
   */
  public void setOrderByNode(int index, Node v) {
    orderByVariables.set(index, v);
  }


  @Override
  public short getAnalyticFunction() {
    return functionId;
  }

  @Override
  public String getName()
  {
	  return functionName;
  }

  @Override
  public boolean getAnalyticOrderByAscending(int index) {
    // Reads the flag stored at the same index as the order by variable; throws
    // NullPointerException if no order by variable was added.
    return ((Boolean) orderByOrder.get(index)).booleanValue();
  }

  @Override
  public int getAnalyticOrderByAttributesCount() {

    if (orderByVariables != null) {
      return orderByVariables.size();
    }
    else {
      return 0;
    }
  }

  @Override
  public Variable getAnalyticOrderByVariable(int index) {
    return ((Node) orderByVariables.get(index)).getVariable();
  }

  @Override
  public AnalysedExpressionNode getInputNode(int index) {
    return (Node) arguments.get(index);
  }

  @Override
  public int getInputNodeCount() {
    if (arguments != null) {
      return arguments.size();
    }
    else {
      return 0;
    }
  }

  @Override
  public int getPartitionByAttributesCount() {
    if (partitionByVariables != null) {
      return partitionByVariables.size();
    }
    else {
      return 0;
    }
  }

  @Override
  public Variable getPartitionByVariable(int index) {
    return ((Node) partitionByVariables.get(index)).getVariable();
  }


  /**
   * Returns the Node at the specified position in the partition by clause
   *
   * @param index index of the element to return
   * @return the Node at the specified position in the partition by clause
   * @throws    IndexOutOfBoundsException if index is out of range.
   */
  public Node getPartitionByNode(int index) {
    return (Node) partitionByVariables.get(index);
  }

  /**
   * Returns the Node at the specified position in the order by clause
   *
   * @param index index of the element to return
   * @return the Node at the specified position in the order by clause
   * @throws    IndexOutOfBoundsException if index is out of range.
   */
  public Node getOrderByNode(int index) {
    return (Node) orderByVariables.get(index);
  }

  @Override
  public int getPosition() {
    return positionInProjection;
  }

  /**
   * @return the result type of this function
   */
  @Override
  public int getResultType() {
    return resultType;
  }

  /**
   * @param type the result type of the corresponding virtual variable used to replace this function.
   */
  public void setResultType(int type) {
    resultType = type;
  }

  /** Duplicate itself.
   * @return a Copy of the instance
   */
  public AnalyticFunctionImpl duplicate(){
	  // The private constructor reuses the stored id, so the copy keeps the same identity used by
	  // equals even without a repository lookup.
	  AnalyticFunctionImpl analyticFunction = new AnalyticFunctionImpl(functionName, functionId);
	  for (int i = 0; i < getInputNodeCount(); i++) {
		  // Each node is duplicated, so changing the copy's argument, partition or order by nodes
		  // leaves this instance untouched.
		  analyticFunction.addArgument(((Node) getInputNode(i)).duplicate());
	  }	  
	  for (int i = 0; i < getPartitionByAttributesCount(); i++) {
	    analyticFunction.addPartitionVariable(((Node) partitionByVariables.get(i)).duplicate());
	  }
	  for (int i = 0; i < getAnalyticOrderByAttributesCount(); i++) {
		  // The ascending flag is copied with each node, keeping the two order by lists aligned in
		  // the copy.
		  analyticFunction.addOrderByVariable(((Node)orderByVariables.get(i)).duplicate(),getAnalyticOrderByAscending(i));
	 }
	  // The position in the projection is not copied; the copy keeps -1 until setPosition is
	  // called.
	  analyticFunction.setResultType(getResultType());
	  return analyticFunction;
  }

  /**
   * @param position
   */
  @Override
  public void setPosition(int position) {
    positionInProjection = position;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(functionName);
    sb.append("(");
    for (int i = 0; i < arguments.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(arguments.get(i).toString());
    }
    // For example, a function with one argument a, partitioned by b and ordered descending by c
    // prints as name(a) OVER (PARTITION BY b ORDER BY c DESC).
    sb.append(") OVER (");

    // add partition by clause
    if (partitionByVariables != null) {
      sb.append("PARTITION BY ");
      for (int i = 0; i < partitionByVariables.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(partitionByVariables.get(i).toString());
      }
    }

    // now order by clause
    if (getAnalyticOrderByAttributesCount() > 0) {
      sb.append(" ORDER BY ");
    }
    // The ORDER BY clause is omitted when no addOrderByVariable call was made.
    for (int i = 0; i < getAnalyticOrderByAttributesCount(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(orderByVariables.get(i).toString());
      if (getAnalyticOrderByAscending(i)) {
        sb.append(" ASC");
      }
      else {
        sb.append(" DESC");
      }
    }

    // ad closing parenthesis
    sb.append(")");
    return sb.toString();
  }

  /**
   * @see com.torvevia.datafederator.server.engine.AnalyticFunction#toSQLString()
   */
  @Override
  public String toSQLString() {

    StringBuffer sb = new StringBuffer(functionName);
    sb.append("(");
    for (int i = 0; i < arguments.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(((Node) arguments.get(i)).toSQLString());
    }
    sb.append(") OVER (");

    // add partition by clause
    if (partitionByVariables != null) {
      sb.append("PARTITION BY ");
      for (int i = 0; i < partitionByVariables.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(((Node)partitionByVariables.get(i)).toSQLString());
      }
    }
    // now order by clause
    if (getAnalyticOrderByAttributesCount() > 0) {
      sb.append(" ORDER BY ");
    }
    // As in toString, the ORDER BY clause is omitted when no order by variable was added.
    for (int i = 0; i < getAnalyticOrderByAttributesCount(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(((Node)orderByVariables.get(i)).toSQLString());
      if (getAnalyticOrderByAscending(i)) {
        sb.append(" ASC");
      }
      else {
        sb.append(" DESC");
      }
    }
    // ad closing parenthesis
    sb.append(")");
    return sb.toString();
  }

  
  @Override
  public boolean equals(Object obj){
	  AnalyticFunctionImpl other = null;
	  if (obj instanceof AnalyticFunctionImpl){
		other = (AnalyticFunctionImpl)obj;  
	  }
	  else{
		  return false;
	  }
	  
	  // Test function identity
	   if (functionId != other.functionId)
	    {
	      return false;
	    }

	  // Test function arguments
	  if (arguments.size() != other.arguments.size())
	    {
	      return false;
	    }

	  for (int i = 0; i< arguments.size(); i++)
	    {
	      if (!getInputNode(i).equals(other.getInputNode(i)))
	        {
	          return false;
	        }
	    }

	  // tests order by
	  if (getAnalyticOrderByAttributesCount() != other.getAnalyticOrderByAttributesCount()){
		  return false;
	  }
	  // The order by lists were checked to be the same size, and orderByOrder always has that
	  // size, so both indexes stay in range.
	  for (int i = 0; i < getAnalyticOrderByAttributesCount(); i++){
		  if (! getOrderByNode(i).equals(other.getOrderByNode(i))){
			  return false;
		  }
		  // test order by order
		  if (getAnalyticOrderByAscending(i) != other.getAnalyticOrderByAscending(i)){
			  return false;
		  }
	  }
	  // tests partition by
	  if (getPartitionByAttributesCount() != other.getPartitionByAttributesCount()){
		  return false;
	  }
	  for (int i = 0; i < getPartitionByAttributesCount(); i ++)
	    {
	      if (!getPartitionByNode(i).equals(other.getPartitionByNode(i)))
	        {
	          return false;
	        }
	    }
	  
	  
	  
	  return true;
  }


  /**
   * Compute a hash code based on all operands hash codes and the function id
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
	  // The function id is shifted right by 2, so ids differing only in their two low bits start
	  // from the same seed.
	  int hashCode =functionId>>2;
	  
	  for (int i = 0; i < arguments.size(); i++){		  
		  // Each step mixes in one node hash, so argument order affects the result; equal
		  // instances give equal hashes because the same nodes are visited in the same order.
		  hashCode = (hashCode << 4) ^ (hashCode >> 28) ^ getInputNode(i).hashCode();
	  }
	  
	  // Ascending flags are not mixed in, which keeps the result consistent with equals because
	  // equal instances also have equal flags.
	  for (int i = 0; i < getAnalyticOrderByAttributesCount(); i++){
		  hashCode = (hashCode << 2) ^ (hashCode >> 26) ^ getOrderByNode(i).hashCode();
	  }
	  
	  for (int i = 0; i  < getPartitionByAttributesCount(); i++){
		  hashCode = (hashCode << 6) ^ (hashCode >> 30) ^ getPartitionByNode(i).hashCode();
	  }
	  
	  return hashCode;
  }
  
  /**
   * Search in arguments and replaces nodes by parameters.
   * The parameters will be stored in the listParameters provided in argument.
   * @pre listParameters != null
   * @param listParameters a list already created
   */
  @Override
  public void autoparametrize(ArrayList listParameters) throws LeSelectException, LeSelectConversionException {
	  
	  // arguments
	  for (int i =0; i < getInputNodeCount(); i++){
		  // Only the arguments are parametrized; partition and order by nodes are left as they
		  // are.
		  getInputNode(i).autoparametrize(listParameters);
	  }
	  
  }
  

}
